/*
 * Serves every path from one handler that builds the key "METHOD path" and tries the registered
 * regex routes in the order they were added, so the first full match answers; no match gives a 404
 * error object, and a handler that throws gives a 400 carrying only the exception's class name.
 * Handlers share the request log, the event list, the balances and the set of purchase tokens
 * already credited, so a purchase token is credited once for the life of the server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the servers the app reaches: the game's server and the platform's servers (social,
 * bank, web-screen host, assets, analytics). A plain JDK HTTP server on 127.0.0.1 (the port the
 * resources name), with only the endpoints the code calls; every answer is computed from the
 * request and an in-memory store. It is not the real service: it checks receipts that the
 * store stand-in signed (Base64 SHA-256 of the data) and keeps balances in memory.
 */
public final class StandInServer {
    public static final int PORT = 18090;

    private final HttpServer server;
    private final Map<Pattern, Route> routes = new LinkedHashMap<Pattern, Route>();

    /** Every request received, as "METHOD path", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The analytics events received. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Coin balances by user id. */
    public final Map<String, Integer> balances = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final Set<String> creditedReceipts = Collections.synchronizedSet(new HashSet<String>());
    /** The user whose session was made last; the bank credits store purchases to that user. */
    public volatile String currentUserId = "1";

    interface Route {
        Answer handle(Request request) throws Exception;
    }

    /** A request: method, path, the path pattern's groups, query and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Matcher match;
        public final Map<String, String> query;
        public final String body;
        public final Map<String, List<String>> headers;

        Request(HttpExchange exchange, Matcher match, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.match = match;
            this.query = form(exchange.getRequestURI().getRawQuery());
            this.body = body;
            this.headers = exchange.getRequestHeaders();
        }

        public JSONObject json() throws JSONException {
            Object value = body.length() == 0 ? null : new JSONTokener(body).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        }

        /** Query and form parameters together. */
        public Map<String, String> params() {
            Map<String, String> params = new HashMap<String, String>(query);
            if (!body.startsWith("{") && !body.startsWith("[")) {
                params.putAll(form(body));
            }
            return params;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** An answer: status, content type, body and extra headers. */
    public static final class Answer {
        final int status;
        final String type;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Answer(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(int status, Object json) {
            return new Answer(status, "application/json", json.toString());
        }

        static Answer error(int status, int code, String message) throws JSONException {
            return json(status, new JSONObject().put("error", code).put("message", message));
        }

        Answer header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        analyticsRoutes();
        bankRoutes();
        SocialRoutes.install(this);
        BankRoutes.install(this);
        GameRoutes.install(this);
        ScreensRoutes.install(this);
    }

    public static StandInServer start() throws IOException {
        return start(PORT);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    void route(String method, String pathPattern, Route route) {
        routes.put(Pattern.compile(method + " " + pathPattern), route);
    }

    private void analyticsRoutes() {
        route("POST", "/pipes/r.2/bulk_record_stats", new Route() {
            public Answer handle(Request request) throws Exception {
                Object body = new JSONTokener(request.body).nextValue();
                JSONArray list = body instanceof JSONArray ? (JSONArray) body : new JSONArray().put(body);
                for (int i = 0; i < list.length(); i++) {
                    Object event = list.get(i);
                    events.add(event instanceof JSONObject ? (JSONObject) event : new JSONObject(event.toString()));
                }
                return Answer.json(200, new JSONObject().put("recorded", list.length()));
            }
        });
    }

    private void bankRoutes() {
        // A store purchase: the receipt must carry the store's signature of its data; a receipt
        // credited before answers error 121. The coins are the value in the comment "sku - value cur".
        route("POST", "/social/bank/credit", new Route() {
            public Answer handle(Request request) throws Exception {
                JSONObject credit = request.json();
                JSONObject receipt = new JSONObject(credit.getString("receipt"));
                String data = receipt.getString("data");
                if (!sign(data).equals(receipt.optString("signature"))) {
                    return Answer.json(200, new JSONObject().put("success", false).put("error", 100));
                }
                String token = new JSONObject(data).getString("purchaseToken");
                if (!creditedReceipts.add(token)) {
                    return Answer.json(200, new JSONObject().put("success", false).put("error", 121));
                }
                String[] comment = credit.getString("comment").split(" ");
                int coins = Integer.parseInt(comment[comment.length - 2]);
                return Answer.json(200, new JSONObject().put("success", true).put("balance", addCoins(currentUserId, coins)));
            }
        });
    }

    public int addCoins(String userId, int coins) {
        synchronized (balances) {
            Integer balance = balances.get(userId);
            int total = (balance == null ? 0 : balance) + coins;
            balances.put(userId, total);
            return total;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        requests.add(key);
        Answer answer;
        try {
            answer = null;
            for (Map.Entry<Pattern, Route> route : routes.entrySet()) {
                Matcher match = route.getKey().matcher(key);
                if (match.matches()) {
                    answer = route.getValue().handle(new Request(exchange, match, body));
                    break;
                }
            }
            if (answer == null) {
                answer = Answer.error(404, 404, "No such endpoint: " + key);
            }
        } catch (Exception e) {
            answer = new Answer(400, "application/json", "{\"error\":400,\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        byte[] bytes = answer.body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", answer.type + "; charset=utf-8");
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<String, String>();
        if (encoded == null || encoded.length() == 0) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    /** The store stand-in's signature of a purchase's data. */
    static String sign(String data) throws Exception {
        return android.util.Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")),
                android.util.Base64.NO_WRAP);
    }
}
