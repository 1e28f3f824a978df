package standin;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's endpoints of the SDK screens and the older store flow (part of
 * {@link StandInServer}): the coin packs the bank sells and the credit of a store purchase whose
 * receipt the store stand-in signed, the badges and avatar upload of the avatar picker, and the
 * user's profile and account settings. Answers are computed from the request and the state kept
 * here.
 */
final class ScreensRoutes {
    /** The coin packs: sku -> {sku, price, value (coins), currency}, in the bank's order. */
    static final Map<String, JSONObject> CREDIT_ITEMS = new LinkedHashMap<String, JSONObject>();
    /** Order ids of store purchases already credited -> their transaction id. */
    static final Map<String, String> creditedOrders = Collections.synchronizedMap(new HashMap<String, String>());

    static {
        try {
            item("coins_100", "$0.99", "100");
            item("coins_550", "$4.99", "550");
            item("coins_1200", "$9.99", "1200");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void item(String sku, String price, String value) throws Exception {
        CREDIT_ITEMS.put(sku, new JSONObject().put("sku", sku).put("price", price).put("value", value).put("currency", "coins"));
    }

    static void install(final StandInServer s) {
        s.route("GET", "/social/bank/credit/items", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                return StandInServer.Answer.json(200, new JSONObject().put("items", new JSONArray(CREDIT_ITEMS.values())));
            }
        });

        // A purchase of the older store: the receipt must carry the store's signature of its data,
        // and the data a purchased order (purchaseState 0) of a sold sku. Each order is credited
        // once, to the user of the last session; sending it again answers the same transaction.
        s.route("POST", "/social/bank/credit/transaction", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                JSONObject receipt = new JSONObject(request.json().getString("receipt"));
                String data = receipt.getString("data");
                if (!StandInServer.sign(data).equals(receipt.optString("signature"))) {
                    return refused("bank.errors.invalid_payment", "The receipt's signature is not the store's");
                }
                JSONArray orders = new JSONObject(data).optJSONArray("orders");
                String transactionId = null;
                for (int i = 0; orders != null && i < orders.length(); i++) {
                    JSONObject order = orders.getJSONObject(i);
                    JSONObject item = CREDIT_ITEMS.get(order.optString("productId"));
                    if (order.optInt("purchaseState", -1) != 0 || item == null) {
                        continue;
                    }
                    String orderId = order.getString("orderId");
                    synchronized (creditedOrders) {
                        transactionId = creditedOrders.get(orderId);
                        if (transactionId == null) {
                            transactionId = "txn-" + orderId;
                            creditedOrders.put(orderId, transactionId);
                            s.addCoins(s.currentUserId, Integer.parseInt(item.getString("value")));
                        }
                    }
                }
                if (transactionId == null) {
                    return refused("bank.errors.invalid_payment", "The receipt holds no purchased coin pack");
                }
                Integer balance = s.balances.get(s.currentUserId);
                return StandInServer.Answer.json(200, new JSONObject().put("success", true).put("transaction_id", transactionId)
                        .put("balance", balance == null ? 0 : balance));
            }
        });

        s.route("GET", "/social/([^/]+)/badges", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                JSONArray badges = new JSONArray();
                for (int n = 1; n <= 3; n++) {
                    badges.put(new JSONObject().put("icon_url", "http://" + request.header("Host")
                            + "/assets/system/badges/icons/000/000/00" + n + "/small/" + n + ".png"));
                }
                return StandInServer.Answer.json(200, new JSONObject().put("list",
                        new JSONArray().put(new JSONObject().put("badges", badges))));
            }
        });

        // The upload is a multipart form with the image as "avatar"; the answer is the image's URL
        // as plain text.
        s.route("POST", "/social/([^/]+)/avatars/([^/]+)", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                String type = request.header("Content-Type");
                if (type == null || !type.startsWith("multipart/form-data") || !request.body.contains("name=\"avatar\"")) {
                    return StandInServer.Answer.error(400, 400, "No avatar image in the upload");
                }
                return new StandInServer.Answer(200, "text/plain", "http://" + request.header("Host") + "/assets/avatars/"
                        + request.match.group(2) + ".jpg");
            }
        });

        // Profile and account settings: the form's fields are kept on the user (SocialRoutes),
        // which is answered; a password must come with the same confirmation. A social account
        // given links the user to it.
        s.route("PUT", "/social/([^/]+)/users/([^/@]+)", new StandInServer.Route() {
            public StandInServer.Answer handle(StandInServer.Request request) throws Exception {
                Map<String, String> params = request.params();
                if (params.containsKey("password") && !params.get("password").equals(params.get("password_confirmation"))) {
                    return StandInServer.Answer.error(422, 422, "The password confirmation does not match");
                }
                if (params.containsKey("email") && !params.get("email").contains("@")) {
                    return StandInServer.Answer.error(422, 422, "The e-mail address is invalid");
                }
                String userId = request.match.group(2);
                if (params.containsKey("social_account[social_type]")) {
                    SocialRoutes.of(s).link(params.get("social_account[social_type]"), params.get("social_account[social_id]"), userId);
                }
                return StandInServer.Answer.json(200, SocialRoutes.of(s).update(userId, params));
            }
        });
    }

    private static StandInServer.Answer refused(String errorMsg, String message) throws Exception {
        return StandInServer.Answer.json(422, new JSONObject().put("error", 422).put("message", message).put("error_msg", errorMsg));
    }
}
