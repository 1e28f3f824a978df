package standin;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The game server's endpoints on the stand-in server (the game server of the boot modes in
 * res/values/game.xml: 127.0.0.1:18090, and 127.0.0.1:18090/sandbox for the sandbox mode):
 * - GET  start: the start page (startPagePath), an HTML page that names the session's user or a
 *   guest, from the session cookie the request carries;
 * - POST auth/request_token (authorizeAPIPath): a new request token, {"oauth_token": ...};
 * - POST auth/session (sessionAPIPath) with oauth_token and verifier: the game session. The
 *   verifier must be the one the platform's Auth.authorizeToken gave for that token (kept by
 *   SocialRoutes); then the answer is {"success": true} with the session cookie (Set-Cookie), else
 *   {"success": false}.
 * While maintenance is set, the token and session endpoints answer 503, as the game server does
 * in maintenance; while notJson is set, the token endpoint answers an HTML page (200), as a proxy's
 * error page.
 */
public final class GameRoutes {
    /** Optional path of the sandbox boot mode's game server. */
    private static final String MODE = "(/sandbox)?";
    static final String SESSION_COOKIE = "dot_session";

    /** Set by a run to put the game server in maintenance (503). */
    public static volatile boolean maintenance = false;
    /** Set by a run to have the token endpoint answer a page that is not JSON. */
    public static volatile boolean notJson = false;

    private static final SecureRandom random = new SecureRandom();

    static void install(final StandInServer s) {
        // Request tokens issued and not yet used for a session; sessions by id, to user ids.
        final Map<String, Boolean> requestTokens = Collections.synchronizedMap(new HashMap<String, Boolean>());
        final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());

        s.route("GET", MODE + "/start", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                String sessionId = cookie(request.header("Cookie"), SESSION_COOKIE);
                String userId = sessionId == null ? null : sessions.get(sessionId);
                String mode = request.match.group(1) == null ? "production" : "sandbox";
                String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Dot</title></head>\n"
                        + "<body><div id=\"game\" data-mode=\"" + mode + "\" data-user=\"" + (userId == null ? "" : userId) + "\">"
                        + (userId == null ? "Welcome, guest" : "Welcome, player " + userId) + "</div></body></html>\n";
                return new StandInServer.Answer(200, "text/html", html);
            }
        });

        s.route("POST", MODE + "/auth/request_token", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                if (maintenance) {
                    return StandInServer.Answer.error(503, 503, "The game server is in maintenance.");
                }
                if (notJson) {
                    return new StandInServer.Answer(200, "text/html", "<html><body>Service unavailable</body></html>\n");
                }
                String token = newId();
                requestTokens.put(token, Boolean.TRUE);
                return StandInServer.Answer.json(200, new JSONObject().put("oauth_token", token));
            }
        });

        s.route("POST", MODE + "/auth/session", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                if (maintenance) {
                    return StandInServer.Answer.error(503, 503, "The game server is in maintenance.");
                }
                Map<String, String> params = request.params();
                String token = params.get("oauth_token");
                String verifier = params.get("verifier");
                String userId = token == null ? null : SocialRoutes.authorizedUser(token, verifier);
                if (userId == null || requestTokens.remove(token) == null) {
                    return StandInServer.Answer.json(200, new JSONObject().put("success", false));
                }
                String sessionId = newId();
                sessions.put(sessionId, userId);
                return StandInServer.Answer.json(200, new JSONObject().put("success", true).put("user_id", userId))
                        .header("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/");
            }
        });
    }

    private static String newId() {
        return String.format("%016x", random.nextLong());
    }

    /** The value of the named cookie in a Cookie header, or null. */
    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
