/*
 * Keeps one analytics manager per store-visit id in a process-wide singleton and tracks the one
 * marked current. Managers are created either under a fresh random id or under a given id, and are
 * reused after that. Each report method of a manager builds a JSON payload and passes it to the
 * SDK's event reporter as a revenue event. Reporting failures are logged and never reach the
 * caller. All access to the map and to current goes through the instance's monitor.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.internal.RevenueEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the bank's analytics managers, one per store visit id, and the current one. A manager
 * reports each bank event as a revenue event named after its report method (reportIapCheckBlg
 * gives "IapCheckBlg") with the visit id, the retry flag and the event's values.
 */
public class BankAnalytics {
    private static final BankAnalytics instance = new BankAnalytics();

    /**
     * Only getManager adds entries and nothing here removes them, so a visit id keeps the same
     * manager for the life of the instance.
     */
    private final Map<String, IBankAnalyticsManager> managers = new HashMap<String, IBankAnalyticsManager>();
    /**
     * Stays null until createManager runs with makeCurrent set. After that it is only ever
     * replaced, never cleared.
     */
    private IBankAnalyticsManager current;

    public static BankAnalytics getInstance() {
        return instance;
    }

    /** A manager for a new store visit; it becomes the current one when makeCurrent is set. */
    public synchronized IBankAnalyticsManager createManager(boolean makeCurrent, boolean isRetry) {
        // A random UUID means each call gets a new manager, so isRetry always takes effect here.
        IBankAnalyticsManager manager = getManager(UUID.randomUUID().toString(), isRetry);
        if (makeCurrent) {
            current = manager;
        }
        return manager;
    }

    /** The manager of the given store visit id, made when there is none yet. */
    public synchronized IBankAnalyticsManager getManager(String storVisitId, boolean isRetry) {
        // When the id is already known, the stored manager is returned and the isRetry passed in
        // is ignored, because the flag is fixed when the manager is made.
        IBankAnalyticsManager manager = managers.get(storVisitId);
        if (manager == null) {
            manager = new Manager(storVisitId, isRetry);
            managers.put(storVisitId, manager);
        }
        return manager;
    }

    /** The current manager; when there is none and create is set, a new current one. */
    public synchronized IBankAnalyticsManager getCurrentManager(boolean create, boolean isRetry) {
        // With create false and no current manager, null is returned. createManager can be called
        // here because both methods lock the same monitor and Java monitors are reentrant.
        if (current == null && create) {
            createManager(true, isRetry);
        }
        return current;
    }

    private static final class Manager implements IBankAnalyticsManager {
        private static final long serialVersionUID = 1L;

        /**
         * Sent as "storvisitid" in every event this manager reports.
         */
        private final String storVisitId;
        private final boolean isRetry;

        Manager(String storVisitId, boolean isRetry) {
            this.storVisitId = storVisitId;
            this.isRetry = isRetry;
        }

        /** Reporting never breaks a purchase: a failure to report is only logged. */
        private void report(String eventId, Object... keysAndValues) {
            try {
                // Every payload starts with the visit id and the retry flag. After that,
                // keysAndValues is read as alternating name and value, so "requestid", 7 adds
                // "requestid": 7.
                JSONObject payload = new JSONObject().put("storvisitid", storVisitId).put("retry", isRetry);
                for (int i = 0; i < keysAndValues.length; i += 2) {
                    // An odd-length argument list makes this index run past the end. The resulting
                    // ArrayIndexOutOfBoundsException is caught below as a RuntimeException, so the
                    // event is dropped and only a warning is logged.
                    Object value = keysAndValues[i + 1];
                    // putOpt leaves out a pair whose value is null, so a missing sku or reason
                    // just omits that key. A Date is sent as milliseconds since the epoch, not as
                    // an object.
                    payload.putOpt((String) keysAndValues[i], value instanceof Date ? ((Date) value).getTime() : value);
                }
                Ralnevan.__private.getEventReporter().report(new RevenueEvent(eventId, payload));
            } catch (JSONException e) {
                // JSONException comes from building the payload. RuntimeException also covers a
                // reporter failure or a non-String key, so no report can throw into the purchase
                // flow.
                Logger.warn("BankAnalytics", "Could not build event " + eventId, e);
            } catch (RuntimeException e) {
                Logger.warn("BankAnalytics", "Could not report event " + eventId, e);
            }
        }

        private static Object sku(BankCreditItem item) {
            // A null item yields null, which report then leaves out of the payload.
            return item != null ? item.getSku() : null;
        }

        public String getStorVisitId() {
            return storVisitId;
        }

        /**
         * Returns the retry flag that was fixed at construction.
         */
        public boolean isReplay() {
            return isRetry;
        }

        public void reportBankNeedMobaDlgShow() {
            report("BankNeedMobaDlgShow");
        }

        public void reportContinueTransactionCancel(String transactionId, String itemId) {
            report("ContinueTransactionCancel", "transactionid", transactionId, "itemid", itemId);
        }

        public void reportContinueTransactionFail(String transactionId, String itemId, String reason) {
            report("ContinueTransactionFail", "transactionid", transactionId, "itemid", itemId, "reason", reason);
        }

        public void reportMobaIapIntentOk(String vendor, String itemId, String currency, String price) {
            report("MobaIapIntentOk", "vendor", vendor, "itemid", itemId, "currency", currency, "price", price);
        }

        public void reportMobaIapIntentCncl(String vendor, String itemId, String currency, String price) {
            report("MobaIapIntentCncl", "vendor", vendor, "itemid", itemId, "currency", currency, "price", price);
        }

        public void reportIapCheckBlg() {
            report("IapCheckBlg");
        }

        public void reportIapConfReq(long requestId) {
            report("IapConfReq", "requestid", requestId);
        }

        public void reportIapFail(BankCreditItem item) {
            report("IapFail", "sku", sku(item));
        }

        public void reportIapIntentOk(BankCreditItem item) {
            report("IapIntentOk", "sku", sku(item));
        }

        public void reportIapIntentCncl(BankCreditItem item) {
            report("IapIntentCncl", "sku", sku(item));
        }

        public void reportIapIntentShowFail(String reason) {
            report("IapIntentShowFail", "reason", reason);
        }

        public void reportIapNotify(String notifyId) {
            report("IapNotify", "notifyid", notifyId);
        }

        public void reportIapNotifyBlgSvc(String notifyId) {
            report("IapNotifyBlgSvc", "notifyid", notifyId);
        }

        public void reportIapPurchInfo(long requestId) {
            report("IapPurchInfo", "requestid", requestId);
        }

        /**
         * The payload names differ from the parameter names: purchaseState goes out as "state" and
         * developerPayload as "payload".
         */
        public void reportIapPurchState(String orderId, String purchaseState, String developerPayload) {
            report("IapPurchState", "orderid", orderId, "state", purchaseState, "payload", developerPayload);
        }

        public void reportIapPurchStateBlgSvc(String signedData) {
            report("IapPurchStateBlgSvc", "signeddata", signedData);
        }

        public void reportIapReqPurch(String productId) {
            report("IapReqPurch", "productid", productId);
        }

        public void reportIapReqPurchGooglFail(String reason) {
            report("IapReqPurchGooglFail", "reason", reason);
        }

        public void reportIapReqPurchGooglOk(long requestId) {
            report("IapReqPurchGooglOk", "requestid", requestId);
        }

        /**
         * For example, requestId 7 and responseCode 0 give {"storvisitid": <id>, "retry": false,
         * "requestid": 7, "responsecode": 0}.
         */
        public void reportIapRespCode(long requestId, int responseCode) {
            report("IapRespCode", "requestid", requestId, "responsecode", responseCode);
        }

        public void reportIapRespCodeBlgSvc() {
            report("IapRespCodeBlgSvc");
        }

        public void reportIapRestoreTrans(long requestId) {
            report("IapRestoreTrans", "requestid", requestId);
        }

        public void reportMobaCreditFailed(String reason) {
            report("MobaCreditFailed", "reason", reason);
        }

        public void reportMobaForwardedTxn() {
            report("MobaForwardedTxn");
        }

        public void reportMobaForwardedTxn2() {
            report("MobaForwardedTxn2");
        }

        public void reportMobaForwardedTxnOk() {
            report("MobaForwardedTxnOk");
        }

        /**
         * A null purchaseTime is left out of the payload.
         */
        public void reportMobaIabAckInvalid(String orderId, Date purchaseTime) {
            report("MobaIabAckInvalid", "orderid", orderId, "purchasetime", purchaseTime);
        }

        public void reportMobaIabAckValid(String orderId, Date purchaseTime) {
            report("MobaIabAckValid", "orderid", orderId, "purchasetime", purchaseTime);
        }

        public void reportMobaIap2Failed(String reason) {
            report("MobaIap2Failed", "reason", reason);
        }

        public void reportMobaIap2Ok() {
            report("MobaIap2Ok");
        }

        public void reportMobaNilReceipt2(String reason) {
            report("MobaNilReceipt2", "reason", reason);
        }

        public void reportMobaNilReceipt3(String reason) {
            report("MobaNilReceipt3", "reason", reason);
        }

        public void reportMobaReceivedTxn() {
            report("MobaReceivedTxn");
        }

        public void reportMobaRetryTxn2() {
            // Carries only the visit id and the retry flag, like every report method that takes no
            // arguments.
            report("MobaRetryTxn2");
        }
    }
}
