package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The social server's endpoints on the stand-in server (part of {@link StandInServer}), under
 * /social/&lt;appKey&gt;/: session (login with gamertag or e-mail and password, with an auth token, or
 * with a social account; session registration), users (registration, validation, the users and
 * "@me", friends and invites, blacklist, guest upgrade, social e-mail check), password reset,
 * games, profanity, app data, leaderboards, reward campaigns and codes, token authorization,
 * device users and CPI pings; and the bank's balance and session, /bank/&lt;appKey&gt;/balance and
 * /bank/&lt;appKey&gt;/session (a JSON body with gamertag and password or an auth token). A request's user is
 * the one whose login gave the OAuth token of its Authorization header (no signature is checked).
 * User ids are numbers from 1; each login gives new tokens and makes its user the server's current
 * user. Answers are computed from the request and the state kept here, one store per server;
 * errors are {"error": code, "message": ...} (100 wrong credentials, 101 missing field, 102
 * password confirmation, 105 gamertag taken, 106 e-mail taken, 107 not a guest, 117 e-mail not
 * registered).
 */
public final class SocialRoutes {
    private static final String APP = "/social/([^/]+)";
    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final Set<String> PROFANITY = new LinkedHashSet<String>(Arrays.asList("damn", "crap", "bloody"));
    private static final SecureRandom random = new SecureRandom();

    private static final Map<StandInServer, SocialRoutes> installed = Collections.synchronizedMap(new WeakHashMap<StandInServer, SocialRoutes>());
    /** Authorized request tokens -> {verifier, user id}; request tokens are unique across servers. */
    private static final Map<String, String[]> verifiers = Collections.synchronizedMap(new HashMap<String, String[]>());

    interface Handler {
        StandInServer.Answer handle(StandInServer.Request request, String appKey) throws Exception;
    }

    private final StandInServer server;
    /** Users by id, as answered (password, tokens and links are kept apart). */
    public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> socialAccounts = new HashMap<String, String>();
    private final Map<String, String> devices = new HashMap<String, String>();
    private final Map<String, Set<String>> apps = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    private final Map<String, List<String>> blacklists = new HashMap<String, List<String>>();
    private final Map<String, JSONObject> appdata = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, Double>> leaderboards = new LinkedHashMap<String, Map<String, Double>>();
    /** The active reward campaigns; each user has one code of each (channel "facebook"). */
    public final List<JSONObject> campaigns = new ArrayList<JSONObject>();
    private final Map<String, Integer> redemptions = new HashMap<String, Integer>();
    /** The games, one per app key that reached the server, by app key. */
    public final Map<String, JSONObject> games = new LinkedHashMap<String, JSONObject>();
    /** The CPI pings received. */
    public final List<JSONObject> pings = new ArrayList<JSONObject>();

    private SocialRoutes(StandInServer server) {
        this.server = server;
        try {
            campaigns.add(new JSONObject().put("id", "1").put("payload", "{\"coins\":10}")
                    .put("marketing_copy", "Play with me and we both get 10 coins!"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The state of the social endpoints installed on the server. */
    public static SocialRoutes of(StandInServer s) {
        return installed.get(s);
    }

    /** The user who authorized the request token with this verifier (Auth.authorizeToken), or null. */
    public static String authorizedUser(String requestToken, String verifier) {
        String[] authorized = verifiers.get(requestToken);
        return authorized != null && authorized[0].equals(verifier) ? authorized[1] : null;
    }

    static void install(final StandInServer s) {
        final SocialRoutes r = new SocialRoutes(s);
        installed.put(s, r);
        r.on("POST", "/session", (q, app) -> r.sessionLogin(q.params(), app));
        r.on("GET", "/session", (q, app) -> json(new JSONObject().put("session_id", newId())));
        r.on("POST", "/users/validate", r::validate);
        r.on("POST", "/users/guest_upgrade", r::guestUpgrade);
        r.on("POST", "/users/social_email_check", (q, app) -> r.byEmail(q.params().get("email")) != null
                ? StandInServer.Answer.error(409, 106, "The e-mail address belongs to a user")
                : StandInServer.Answer.error(404, 117, "The e-mail address is not registered"));
        r.on("POST", "/users", r::register);
        r.on("GET", "/users", r::users);
        r.on("GET", "/users/([^/]+)", r::user);
        r.on("GET", "/users/([^/]+)/friends", r::friends);
        r.on("POST", "/users/@me/invites", r::invite);
        r.on("GET", "/users/([^/]+)/blacklist", r::blacklist);
        r.on("GET", "/users/([^/]+)/blacklist/([^/]+)", (q, app) -> json(new JSONObject().put("blocked",
                r.blocked(q.match.group(2)).contains(q.match.group(3)))));
        r.on("POST", "/password_reset", (q, app) -> r.byEmail(q.params().get("email")) != null
                ? json(new JSONObject().put("success", true))
                : StandInServer.Answer.error(404, 404, "No user has this e-mail address"));
        r.on("GET", "/games", r::gameList);
        r.on("GET", "/games/([^/]+)", (q, app) -> r.games.containsKey(q.match.group(2))
                ? json(new JSONObject().put("game", r.games.get(q.match.group(2))))
                : StandInServer.Answer.error(404, 404, "No such game"));
        r.on("GET", "/profanity", (q, app) -> json(new JSONObject().put("valid", clean(q.params().get("text")))));
        r.on("GET", "/appdata/([^/]+)", r::getAppdata);
        r.on("PUT", "/appdata/@me", r::putAppdata);
        r.on("DELETE", "/appdata/@me", r::deleteAppdata);
        r.on("GET", "/leaderboards", r::leaderboardList);
        r.on("GET", "/leaderboards/([^/]+)", r::leaderboard);
        r.on("GET", "/leaderboards/([^/]+)/scores", r::scores);
        r.on("GET", "/leaderboards/([^/]+)/scores/([^/]+)", r::score);
        r.on("PUT", "/leaderboards/([^/]+)/scores/@me", r::putScore);
        r.on("DELETE", "/leaderboards/([^/]+)/scores/@me", r::deleteScore);
        r.on("GET", "/rewards/campaigns", r::campaigns);
        r.on("POST", "/rewards/codes/redeem/([^/]+)", r::redeem);
        r.on("POST", "/oauth/authorize", r::authorize);
        r.on("GET", "/devices/([^/]+)/users", (q, app) -> {
            int count = 0;
            for (String device : r.devices.values()) {
                count += device.equals(q.match.group(2)) ? 1 : 0;
            }
            return json(new JSONObject().put("count", count));
        });
        r.on("POST", "/cpi/pings", (q, app) -> {
            r.pings.add(q.json());
            return json(new JSONObject().put("success", true));
        });
        // The bank's balance of the request's user.
        s.route("GET", "/bank/([^/]+)/balance", q -> {
            synchronized (r) {
                String userId = r.me(q);
                if (userId == null) {
                    return unauthorized();
                }
                Integer balance = s.balances.get(userId);
                return json(new JSONObject().put("balance", balance == null ? 0 : balance).put("currency_name", "Coins")
                        .put("description", "Coins to buy items with").put("picture_url", "http://" + q.header("Host") + "/assets/coin.png"));
            }
        });
        // The bank's session: a JSON body with gamertag and password, or with an auth token; a login.
        s.route("POST", "/bank/([^/]+)/session", q -> {
            synchronized (r) {
                JSONObject body = q.json();
                Map<String, String> p = new HashMap<String, String>();
                for (Iterator<String> keys = body.keys(); keys.hasNext();) {
                    String key = keys.next();
                    p.put(key, body.optString(key));
                }
                return r.sessionLogin(p, q.match.group(1));
            }
        });
    }

    /** A route under /social/appKey; every app key that reaches it has its game. */
    private void on(String method, String path, final Handler handler) {
        server.route(method, APP + path, q -> {
            synchronized (SocialRoutes.this) {
                String appKey = q.match.group(1);
                if (!games.containsKey(appKey)) {
                    games.put(appKey, new JSONObject().put("id", appKey).put("name", "Game " + appKey).put("description", "")
                            .put("publisher", "Ralnevan").put("app_store_url", "market://details?id=" + appKey).put("app_key", appKey)
                            .put("icon_url", "http://" + q.header("Host") + "/assets/games/" + appKey + "/icon.png")
                            .put("large_icon_url", "http://" + q.header("Host") + "/assets/games/" + appKey + "/large_icon.png")
                            .put("featured", false).put("promotion_image_url", "").put("package_name", appKey));
                }
                return handler.handle(q, appKey);
            }
        });
    }

    // Users and sessions.

    /** Adds a user (grade 1 guest, 2 registered) and answers it; used by the registrations. */
    public synchronized JSONObject addUser(String gamertag, String email, String password, int grade) throws Exception {
        String id = Integer.toString(users.size() + 1);
        JSONObject user = new JSONObject().put("id", id).put("nickname", gamertag).put("gamertag", gamertag).put("email", email)
                .put("grade", grade).put("first_name", "").put("last_name", "").put("opt_in", false);
        users.put(id, user);
        passwords.put(id, password);
        return user;
    }

    /**
     * A login's answer for the user: new tokens ("auth_token", "oauth_token", "oauth_secret",
     * "oauth2_token") and the user; the user becomes the server's current user.
     */
    public synchronized JSONObject login(String userId, String appKey) throws Exception {
        JSONObject answer = new JSONObject();
        for (String name : new String[] { "auth_token", "oauth_token", "oauth_secret", "oauth2_token" }) {
            String token = newId();
            tokens.put(name + ":" + token, userId);
            answer.put(name, token);
        }
        appsOf(userId).add(appKey);
        server.currentUserId = userId;
        return answer.put("user", userJson(userId)).put("system_messages", new JSONArray());
    }

    /** A login from the session's parameters (auth token; social account; e-mail or gamertag and password). */
    private StandInServer.Answer sessionLogin(Map<String, String> p, String app) throws Exception {
        String userId;
        if (p.containsKey("auth_token")) {
            userId = tokens.get("auth_token:" + p.get("auth_token"));
        } else if (p.containsKey("social_type")) {
            userId = socialAccounts.get(p.get("social_type") + ":" + p.get("social_id"));
            String owner = byEmail(p.get("email"));
            if (userId == null && owner != null) {
                JSONObject user = users.get(owner);
                return StandInServer.Answer.json(409, new JSONObject().put("error", 106).put("message", "The e-mail address belongs to a user")
                        .put("gamertag", user.getString("gamertag")).put("photo_url", "")
                        .put("fullname", (user.optString("first_name") + " " + user.optString("last_name")).trim()));
            } else if (userId == null) {
                return StandInServer.Answer.error(404, 117, "No user has this social account or e-mail address");
            }
        } else {
            userId = p.containsKey("email") ? byEmail(p.get("email")) : byGamertag(p.get("gamertag"));
            if (userId != null && (passwords.get(userId) == null || !passwords.get(userId).equals(p.get("password")))) {
                userId = null;
            }
        }
        return userId == null ? StandInServer.Answer.error(401, 100, "Wrong credentials") : session(userId, app);
    }

    /** Links the user to the social account (a user's PUT with social_account[...], ScreensRoutes). */
    synchronized void link(String socialType, String socialId, String userId) {
        socialAccounts.put(socialType + ":" + socialId, userId);
    }

    /** Keeps the fields of a user's PUT (ScreensRoutes) on the user, a gamertag as its nickname too. */
    synchronized JSONObject update(String userId, Map<String, String> fields) throws Exception {
        JSONObject user = users.get(userId);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().startsWith("password") && !field.getKey().startsWith("social_account")) {
                user.put(field.getKey(), field.getValue());
            }
        }
        if (fields.containsKey("gamertag")) {
            user.put("nickname", fields.get("gamertag"));
        }
        return userJson(userId);
    }

    private StandInServer.Answer session(String userId, String appKey) throws Exception {
        return json(login(userId, appKey)).header("Set-Cookie", "_social_session=" + newId() + "; Path=/");
    }

    /**
     * A guest (JSON {"user": {"password", "lite": true}}), or a user of the form's user[...] fields,
     * linked to the query's social_account[...] when given (then it may have no password).
     */
    private StandInServer.Answer register(StandInServer.Request q, String app) throws Exception {
        Map<String, String> p = q.params();
        JSONObject user;
        if (q.body.startsWith("{")) {
            JSONObject guest = q.json().getJSONObject("user");
            user = addUser(null, null, guest.getString("password"), guest.optBoolean("lite") ? 1 : 2);
            user.put("gamertag", "guest" + user.getString("id")).put("nickname", "guest" + user.getString("id"));
        } else {
            String gamertag = p.get("user[gamertag]");
            String email = p.get("user[email]");
            if (gamertag == null || gamertag.length() == 0 || email == null || email.length() == 0) {
                return StandInServer.Answer.error(400, 101, "A gamertag and an e-mail address are required");
            } else if (byGamertag(gamertag) != null) {
                return StandInServer.Answer.error(409, 105, "The gamertag is taken");
            } else if (byEmail(email) != null) {
                return StandInServer.Answer.error(409, 106, "The e-mail address belongs to a user");
            } else if (p.get("user[password]") == null ? !p.containsKey("social_account[social_type]")
                    : !p.get("user[password]").equals(p.get("user[password_confirmation]"))) {
                return StandInServer.Answer.error(400, 102, "The password confirmation does not match");
            }
            user = addUser(gamertag, email, p.get("user[password]"), 2);
            user.put("first_name", p.get("user[first_name]")).put("last_name", p.get("user[last_name]"))
                    .put("opt_in", "1".equals(p.get("user[opt_in]")));
        }
        if (p.containsKey("social_account[social_type]")) {
            socialAccounts.put(p.get("social_account[social_type]") + ":" + p.get("social_account[social_id]"), user.getString("id"));
        }
        if (p.containsKey("id")) {
            devices.put(user.getString("id"), p.get("id"));
        }
        return session(user.getString("id"), app);
    }

    /** A free gamertag or e-mail address is valid; a taken gamertag gets free suggestions. */
    private StandInServer.Answer validate(StandInServer.Request q, String app) throws Exception {
        Map<String, String> p = q.params();
        String value = p.get("value");
        if ("email".equals(p.get("field"))) {
            return byEmail(value) == null ? json(new JSONObject().put("success", true))
                    : StandInServer.Answer.error(409, 106, "The e-mail address belongs to a user");
        } else if (!"gamertag".equals(p.get("field")) || value == null || value.length() == 0) {
            return StandInServer.Answer.error(400, 101, "A field and a value are required");
        } else if (byGamertag(value) == null) {
            return json(new JSONObject().put("success", true));
        }
        JSONArray suggestions = new JSONArray();
        for (int n = 1; suggestions.length() < 3; n++) {
            if (byGamertag(value + n) == null) {
                suggestions.put(value + n);
            }
        }
        return StandInServer.Answer.json(409, new JSONObject().put("error", 105).put("message", "The gamertag is taken")
                .put("success", false).put("suggestions", suggestions));
    }

    /**
     * The request's guest user becomes a registered one (grade 2) linked to the social account,
     * with the e-mail address and the gamertag, password and names when given.
     */
    private StandInServer.Answer guestUpgrade(StandInServer.Request q, String app) throws Exception {
        String userId = me(q);
        Map<String, String> p = q.params();
        String owner = byEmail(p.get("email"));
        if (userId == null) {
            return unauthorized();
        } else if (users.get(userId).getInt("grade") != 1) {
            return StandInServer.Answer.error(400, 107, "The user is not a guest");
        } else if (owner != null && !owner.equals(userId)) {
            return StandInServer.Answer.error(409, 106, "The e-mail address belongs to a user");
        }
        JSONObject user = users.get(userId).put("grade", 2).put("email", p.get("email"));
        socialAccounts.put(p.get("social_type") + ":" + p.get("social_id"), userId);
        if (p.containsKey("gamertag")) {
            user.put("gamertag", p.get("gamertag")).put("nickname", p.get("gamertag"));
            passwords.put(userId, p.get("password"));
        }
        for (String field : new String[] { "first_name", "last_name" }) {
            if (p.containsKey(field)) {
                user.put(field, p.get(field));
            }
        }
        return json(new JSONObject().put("user", userJson(userId)));
    }

    private StandInServer.Answer users(StandInServer.Request q, String app) throws Exception {
        JSONArray answer = new JSONArray();
        for (String id : list(q.params().get("ids"))) {
            if (users.containsKey(id)) {
                answer.put(userJson(id));
            }
        }
        return json(new JSONObject().put("users", answer));
    }

    private StandInServer.Answer user(StandInServer.Request q, String app) throws Exception {
        String userId = userId(q, q.match.group(2));
        if (userId == null) {
            return unauthorized();
        }
        return users.containsKey(userId) ? json(new JSONObject().put("user", userJson(userId)))
                : StandInServer.Answer.error(404, 404, "No such user");
    }

    /** The user as answered. */
    private JSONObject userJson(String userId) throws Exception {
        return new JSONObject(users.get(userId).toString());
    }

    /**
     * A page (start, count) of the user's friends; with_game keeps those who played this app. Each
     * says whether it has the app and the key of the user's invite to it.
     */
    private StandInServer.Answer friends(StandInServer.Request q, String app) throws Exception {
        String userId = userId(q, q.match.group(2));
        if (userId == null) {
            return unauthorized();
        }
        Map<String, String> p = q.params();
        List<String> ids = new ArrayList<String>();
        for (String friend : friendsOf(userId)) {
            if (p.get("with_game") == null || appsOf(friend).contains(app)) {
                ids.add(friend);
            }
        }
        int start = number(p.get("start"), 0);
        JSONArray page = new JSONArray();
        for (String id : page(ids, start, number(p.get("count"), 0))) {
            page.put(userJson(id).put("has_app", appsOf(id).contains(app)).put("invite_key", "I" + userId + "-" + id));
        }
        return json(new JSONObject().put("users", page).put("start", start).put("count", page.length()));
    }

    /** An invite to a user (user_id, or the e-mail of one) makes them friends at once. */
    private StandInServer.Answer invite(StandInServer.Request q, String app) throws Exception {
        String userId = me(q);
        Map<String, String> p = q.params();
        String to = p.containsKey("user_id") ? p.get("user_id") : byEmail(p.get("email"));
        if (userId == null) {
            return unauthorized();
        } else if (p.containsKey("user_id") && !users.containsKey(to)) {
            return StandInServer.Answer.error(404, 404, "No such user");
        } else if (userId.equals(to)) {
            return StandInServer.Answer.error(400, 400, "A user cannot invite himself");
        } else if (to != null) {
            friendsOf(userId).add(to);
            friendsOf(to).add(userId);
        }
        return json(new JSONObject().put("success", true));
    }

    /** Makes the user block the target (a run's own setting: no endpoint blocks). */
    public synchronized void block(String userId, String targetUserId) {
        blocked(userId).add(targetUserId);
    }

    private List<String> blocked(String userId) {
        List<String> list = blacklists.get(userId);
        if (list == null) {
            list = new ArrayList<String>();
            blacklists.put(userId, list);
        }
        return list;
    }

    /** A page (start, count; a count of 0 is all) of the ids the user blocks, or only the target's. */
    private StandInServer.Answer blacklist(StandInServer.Request q, String app) throws Exception {
        Map<String, String> p = q.params();
        List<String> ids = new ArrayList<String>(blocked(q.match.group(2)));
        String target = p.get("target_user_id");
        if (target != null) {
            ids.retainAll(Collections.singleton(target));
        }
        int start = number(p.get("start"), 0);
        return json(new JSONObject().put("user_ids", new JSONArray(page(ids, start, number(p.get("count"), 0))))
                .put("start", start).put("total", ids.size()));
    }

    private StandInServer.Answer gameList(StandInServer.Request q, String app) throws Exception {
        int start = number(q.params().get("start"), 0);
        JSONArray page = new JSONArray();
        for (String key : page(new ArrayList<String>(games.keySet()), start, number(q.params().get("count"), 0))) {
            page.put(games.get(key));
        }
        return json(new JSONObject().put("games", page).put("start", start).put("count", page.length()));
    }

    // App data, leaderboards, rewards and token authorization.

    private JSONObject appdata(String app, String userId) {
        JSONObject entries = appdata.get(app + "/" + userId);
        if (entries == null) {
            entries = new JSONObject();
            appdata.put(app + "/" + userId, entries);
        }
        return entries;
    }

    private StandInServer.Answer getAppdata(StandInServer.Request q, String app) throws Exception {
        String userId = userId(q, q.match.group(2));
        if (me(q) == null || userId == null) {
            return unauthorized();
        }
        JSONObject entries = appdata(app, userId);
        JSONObject answer = new JSONObject();
        for (String key : list(q.params().get("keys"))) {
            if (entries.has(key)) {
                answer.put(key, entries.get(key));
            }
        }
        return json(new JSONObject().put("entries", answer));
    }

    private StandInServer.Answer putAppdata(StandInServer.Request q, String app) throws Exception {
        String userId = me(q);
        if (userId == null) {
            return unauthorized();
        }
        JSONObject update = q.json().getJSONObject("entries");
        JSONArray keys = new JSONArray();
        for (Iterator<?> i = update.keys(); i.hasNext();) {
            String key = (String) i.next();
            appdata(app, userId).put(key, update.getString(key));
            keys.put(key);
        }
        return json(new JSONObject().put("keys", keys));
    }

    private StandInServer.Answer deleteAppdata(StandInServer.Request q, String app) throws Exception {
        String userId = me(q);
        if (userId == null) {
            return unauthorized();
        }
        JSONArray keys = new JSONArray();
        for (String key : list(q.params().get("keys"))) {
            if (appdata(app, userId).remove(key) != null) {
                keys.put(key);
            }
        }
        return json(new JSONObject().put("keys", keys));
    }

    /** A leaderboard is made by its first score. */
    private StandInServer.Answer leaderboardList(StandInServer.Request q, String app) throws Exception {
        String ids = q.params().get("ids");
        JSONArray answer = new JSONArray();
        for (String key : leaderboards.keySet()) {
            String id = key.startsWith(app + "/") ? key.substring(app.length() + 1) : null;
            if (id != null && (ids == null || list(ids).contains(id))) {
                answer.put(new JSONObject().put("id", id).put("title", id));
            }
        }
        return json(new JSONObject().put("leaderboards", answer));
    }

    private StandInServer.Answer leaderboard(StandInServer.Request q, String app) throws Exception {
        String id = q.match.group(2);
        return leaderboards.containsKey(app + "/" + id) ? json(new JSONObject().put("leaderboard", new JSONObject().put("id", id).put("title", id)))
                : StandInServer.Answer.error(404, 404, "No such leaderboard");
    }

    /** The ranking: user ids by score, highest first. */
    private List<String> ranking(String app, String id) {
        final Map<String, Double> scores = leaderboards.containsKey(app + "/" + id) ? leaderboards.get(app + "/" + id)
                : new HashMap<String, Double>();
        List<String> ranking = new ArrayList<String>(scores.keySet());
        Collections.sort(ranking, (a, b) -> Double.compare(scores.get(b), scores.get(a)));
        return ranking;
    }

    private JSONObject scoreJson(String app, String id, String userId) throws Exception {
        double value = leaderboards.get(app + "/" + id).get(userId);
        return new JSONObject().put("userId", userId).put("value", value)
                .put("displayValue", value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value))
                .put("rank", ranking(app, id).indexOf(userId) + 1);
    }

    private StandInServer.Answer scores(StandInServer.Request q, String app) throws Exception {
        String id = q.match.group(2);
        JSONArray answer = new JSONArray();
        for (String userId : page(ranking(app, id), number(q.params().get("start"), 0), number(q.params().get("count"), 0))) {
            answer.put(scoreJson(app, id, userId));
        }
        return json(new JSONObject().put("scores", answer));
    }

    private StandInServer.Answer score(StandInServer.Request q, String app) throws Exception {
        String id = q.match.group(2);
        String userId = userId(q, q.match.group(3));
        if (userId == null) {
            return unauthorized();
        }
        return ranking(app, id).contains(userId) ? json(new JSONObject().put("score", scoreJson(app, id, userId)))
                : StandInServer.Answer.error(404, 404, "The user has no score");
    }

    /** The user's score is the highest one sent. */
    private StandInServer.Answer putScore(StandInServer.Request q, String app) throws Exception {
        String id = q.match.group(2);
        String userId = me(q);
        if (userId == null) {
            return unauthorized();
        }
        Map<String, Double> scores = leaderboards.get(app + "/" + id);
        if (scores == null) {
            scores = new HashMap<String, Double>();
            leaderboards.put(app + "/" + id, scores);
        }
        double value = q.json().getDouble("value");
        scores.put(userId, scores.containsKey(userId) ? Math.max(scores.get(userId), value) : value);
        return json(new JSONObject().put("score", scoreJson(app, id, userId)));
    }

    private StandInServer.Answer deleteScore(StandInServer.Request q, String app) throws Exception {
        String userId = me(q);
        Map<String, Double> scores = leaderboards.get(app + "/" + q.match.group(2));
        if (userId == null) {
            return unauthorized();
        }
        return scores != null && scores.remove(userId) != null ? json(new JSONObject())
                : StandInServer.Answer.error(404, 404, "The user has no score");
    }

    /** The active campaigns with the request's user's code of each ("C<campaign>-U<user>"). */
    private StandInServer.Answer campaigns(StandInServer.Request q, String app) throws Exception {
        String userId = me(q);
        if (userId == null) {
            return unauthorized();
        }
        JSONArray answer = new JSONArray();
        for (JSONObject campaign : campaigns) {
            String code = "C" + campaign.getString("id") + "-U" + userId;
            int redeemed = redemptions.containsKey(code) ? redemptions.get(code) : 0;
            answer.put(new JSONObject().put("id", campaign.getString("id")).put("redemptions", redeemed)
                    .put("payload", campaign.getString("payload")).put("codes", new JSONArray().put(new JSONObject().put("code", code)
                            .put("channel", "facebook").put("marketing_copy", campaign.getString("marketing_copy")).put("redemptions", redeemed))));
        }
        return StandInServer.Answer.json(200, answer);
    }

    /** Another user's code of an active campaign: the answer names its user and the campaign's payload. */
    private StandInServer.Answer redeem(StandInServer.Request q, String app) throws Exception {
        String userId = me(q);
        Matcher code = Pattern.compile("C(.+)-U(.+)").matcher(q.match.group(2));
        JSONObject campaign = null;
        for (JSONObject active : campaigns) {
            campaign = code.matches() && active.getString("id").equals(code.group(1)) ? active : campaign;
        }
        if (userId == null) {
            return unauthorized();
        } else if (campaign == null || !users.containsKey(code.group(2))) {
            return StandInServer.Answer.error(404, 404, "No such code");
        } else if (code.group(2).equals(userId)) {
            return StandInServer.Answer.error(400, 400, "A user cannot redeem his own code");
        }
        int redeemed = (redemptions.containsKey(q.match.group(2)) ? redemptions.get(q.match.group(2)) : 0) + 1;
        redemptions.put(q.match.group(2), redeemed);
        return json(new JSONObject().put("inviter", new JSONObject().put("id", code.group(2)).put("redemptions", redeemed))
                .put("payload", campaign.getString("payload")));
    }

    /** The request's user authorizes the request token; the answer is its verifier. */
    private StandInServer.Answer authorize(StandInServer.Request q, String app) throws Exception {
        String userId = me(q);
        String requestToken = q.params().get("oauth_token");
        if (userId == null) {
            return unauthorized();
        } else if (requestToken == null || requestToken.length() == 0) {
            return StandInServer.Answer.error(400, 101, "A request token is required");
        }
        String verifier = newId();
        verifiers.put(requestToken, new String[] { verifier, userId });
        return json(new JSONObject().put("verifier", verifier));
    }

    // Helpers.

    /** The user of the request's OAuth token, or null. */
    private String me(StandInServer.Request q) {
        String authorization = q.header("Authorization");
        Matcher token = OAUTH_TOKEN.matcher(authorization == null ? "" : authorization);
        return token.find() ? tokens.get("oauth_token:" + token.group(1)) : null;
    }

    /** "@me" is the request's user. */
    private String userId(StandInServer.Request q, String id) {
        return "@me".equals(id) ? me(q) : id;
    }

    private String byEmail(String email) throws Exception {
        for (JSONObject user : users.values()) {
            if (email != null && email.length() > 0 && email.equalsIgnoreCase(user.optString("email"))) {
                return user.getString("id");
            }
        }
        return null;
    }

    private String byGamertag(String gamertag) throws Exception {
        for (JSONObject user : users.values()) {
            if (gamertag != null && gamertag.equalsIgnoreCase(user.optString("gamertag"))) {
                return user.getString("id");
            }
        }
        return null;
    }

    private Set<String> friendsOf(String userId) {
        Set<String> set = friends.get(userId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            friends.put(userId, set);
        }
        return set;
    }

    private Set<String> appsOf(String userId) {
        Set<String> set = apps.get(userId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            apps.put(userId, set);
        }
        return set;
    }

    /** True for a text without any of the profane words. */
    private static boolean clean(String text) {
        for (String word : (text == null ? "" : text.toLowerCase()).split("[^\\p{L}]+")) {
            if (PROFANITY.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** count items from start; a count of 0 or less is all of them. */
    private static List<String> page(List<String> items, int start, int count) {
        int from = Math.min(Math.max(start, 0), items.size());
        return items.subList(from, count > 0 ? Math.min(items.size(), from + count) : items.size());
    }

    private static List<String> list(String commaSeparated) {
        List<String> items = new ArrayList<String>();
        for (String item : commaSeparated == null ? new String[0] : commaSeparated.split(",")) {
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items;
    }

    private static int number(String value, int fallback) {
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static String newId() {
        return String.format("%016x", random.nextLong());
    }

    private static StandInServer.Answer json(JSONObject json) {
        return StandInServer.Answer.json(200, json);
    }

    private static StandInServer.Answer unauthorized() throws Exception {
        return StandInServer.Answer.error(401, 401, "No logged-in user");
    }
}
