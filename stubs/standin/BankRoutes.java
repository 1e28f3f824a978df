package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bank's item purchases (debits) on the stand-in server, with the game server's side of them
 * and the web screens they open. Balances are the server's (s.balances), all for the current user
 * (s.currentUserId). Bank endpoints, under the bank server and the app key (/bank/{appKey}/):
 * - POST transactions with {"items", "comment"}: a new transaction, {"transaction"};
 * - GET  transactions/{id}: {"transaction", "balance"};
 * - POST transactions/{id}/authorize: debits unit price times quantity of every item and answers
 *   {"transaction", "balance"}; a balance short of that is error 402, an authorized or closed
 *   transaction error 409 (a cancelled one is authorized again, as the need-coin retry does), an
 *   unknown one 404;
 * - POST transactions/{id}/cancel: {"transaction"}; a new or cancelled transaction is (stays)
 *   cancelled, an authorized or closed one is error 409.
 * A transaction is {"id", "items": [{"item": {"id", "name", "price"}, "quantity"}], "comment",
 * "state"}. The game server's endpoints (createTransactionPath and closeTransactionPath in
 * res/values/bank.xml, under the game server of game.xml), as the game page calls them with
 * itemData (a billing item's JSON):
 * - GET transaction/create?itemData: makes a new bank transaction for the item,
 *   {"success": true, "transactionId"}; unreadable itemData gives {"success": false};
 * - GET transaction/close?transactionId&itemData: closes a transaction the bank authorized and
 *   grants its items to the user, {"success": true, "transactionId", "items"}; any other
 *   transaction gives {"success": false} and grants nothing.
 * Web screens (under the social server, as the web views' tabs are): GET webview/sitemap, and the
 * pages it names, which answer 200.
 */
final class BankRoutes {
    private static final String BANK = "/bank/[^/]+/";
    /** Optional path of the sandbox boot mode's game server. */
    private static final String GAME = "(?:/sandbox)?/";

    private static final SecureRandom random = new SecureRandom();

    static void install(final StandInServer s) {
        // Transactions by id; the items the game server granted, by user id.
        final Map<String, JSONObject> transactions = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
        final Map<String, List<JSONObject>> granted = Collections.synchronizedMap(new HashMap<String, List<JSONObject>>());

        s.route("POST", BANK + "transactions", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                JSONObject body = request.json();
                JSONObject transaction = create(transactions, body.getJSONArray("items"), body.optString("comment", ""));
                return StandInServer.Answer.json(200, new JSONObject().put("transaction", transaction));
            }
        });

        s.route("GET", BANK + "transactions/([^/]+)", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                JSONObject transaction = transactions.get(request.match.group(1));
                if (transaction == null) {
                    return StandInServer.Answer.error(404, 404, "No such transaction");
                }
                return StandInServer.Answer.json(200, new JSONObject().put("transaction", transaction).put("balance", balance(s)));
            }
        });

        s.route("POST", BANK + "transactions/([^/]+)/authorize", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                JSONObject transaction = transactions.get(request.match.group(1));
                if (transaction == null) {
                    return StandInServer.Answer.error(404, 404, "No such transaction");
                }
                synchronized (s.balances) {
                    String state = transaction.getString("state");
                    if (!"new".equals(state) && !"canceled".equals(state)) {
                        return StandInServer.Answer.error(409, 409, "The transaction is " + state);
                    }
                    int cost = cost(transaction);
                    if (balance(s) < cost) {
                        return StandInServer.Answer.error(402, 402, "Insufficient balance");
                    }
                    int balance = s.addCoins(s.currentUserId, -cost);
                    transaction.put("state", "authorized");
                    return StandInServer.Answer.json(200, new JSONObject().put("transaction", transaction).put("balance", balance));
                }
            }
        });

        s.route("POST", BANK + "transactions/([^/]+)/cancel", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                JSONObject transaction = transactions.get(request.match.group(1));
                if (transaction == null) {
                    return StandInServer.Answer.error(404, 404, "No such transaction");
                }
                synchronized (s.balances) {
                    String state = transaction.getString("state");
                    if (!"new".equals(state) && !"canceled".equals(state)) {
                        return StandInServer.Answer.error(409, 409, "The transaction is " + state);
                    }
                    transaction.put("state", "canceled");
                    return StandInServer.Answer.json(200, new JSONObject().put("transaction", transaction));
                }
            }
        });

        s.route("GET", GAME + "transaction/create", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                JSONObject item;
                try {
                    item = new JSONObject(request.params().get("itemData"));
                    item.getJSONObject("item").getInt("price");
                    item.getInt("quantity");
                } catch (Exception e) {
                    return StandInServer.Answer.json(200, new JSONObject().put("success", false));
                }
                JSONObject transaction = create(transactions, new JSONArray().put(item), "game purchase");
                return StandInServer.Answer.json(200, new JSONObject().put("success", true).put("transactionId", transaction.getString("id")));
            }
        });

        s.route("GET", GAME + "transaction/close", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                String id = request.params().get("transactionId");
                JSONObject transaction = id == null ? null : transactions.get(id);
                if (transaction == null) {
                    return StandInServer.Answer.json(200, new JSONObject().put("success", false));
                }
                synchronized (s.balances) {
                    if (!"authorized".equals(transaction.getString("state"))) {
                        return StandInServer.Answer.json(200, new JSONObject().put("success", false));
                    }
                    transaction.put("state", "closed");
                    JSONArray items = transaction.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        grantedTo(granted, s.currentUserId).add(items.getJSONObject(i));
                    }
                    return StandInServer.Answer.json(200, new JSONObject().put("success", true).put("transactionId", id).put("items", items));
                }
            }
        });

        s.route("GET", "/social/webview/sitemap", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                JSONArray experiences = new JSONArray()
                        .put(experience("NeedMobacoin", "FullScreen", "main", "/webview/need_mobacoin"))
                        .put(experience("PlayerInviter", "Drawer", "Facebook", "/webview/player_inviter/facebook"));
                return StandInServer.Answer.json(200, new JSONObject().put("experiences", experiences));
            }
        });

        s.route("GET", "/social/webview/(need_mobacoin|player_inviter/facebook)", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                return new StandInServer.Answer(200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head>"
                        + "<body data-page=\"" + request.match.group(1) + "\"></body></html>\n");
            }
        });
    }

    private static int balance(StandInServer s) {
        Integer balance = s.balances.get(s.currentUserId);
        return balance == null ? 0 : balance;
    }

    private static int cost(JSONObject transaction) throws Exception {
        int cost = 0;
        JSONArray items = transaction.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            cost += item.getJSONObject("item").getInt("price") * item.getInt("quantity");
        }
        return cost;
    }

    private static JSONObject create(Map<String, JSONObject> transactions, JSONArray items, String comment) throws Exception {
        String id = "t" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        JSONObject transaction = new JSONObject().put("id", id).put("items", items).put("comment", comment).put("state", "new");
        transactions.put(id, transaction);
        return transaction;
    }

    private static List<JSONObject> grantedTo(Map<String, List<JSONObject>> granted, String userId) {
        synchronized (granted) {
            List<JSONObject> items = granted.get(userId);
            if (items == null) {
                items = new ArrayList<JSONObject>();
                granted.put(userId, items);
            }
            return items;
        }
    }

    private static JSONObject experience(String name, String mode, String tab, String url) throws Exception {
        return new JSONObject().put("name", name).put("presentationMode", mode)
                .put("tabs", new JSONArray().put(new JSONObject().put("name", tab).put("url", url)));
    }
}
