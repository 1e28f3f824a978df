/*
 * Parses the signed JSON that the billing service returns into per-order purchase records, and
 * hands out request nonces. nextNonce draws from a pool that is refilled in batches of ten and
 * records each nonce it issues. parsePurchases removes the response's nonce from that record once
 * every order has parsed. The static verifyPurchases parses with a new instance, decodes each
 * order's developer payload into a developer id and a credit item, and reports each purchase
 * through a callback. verifiedPurchases collects those callbacks into a list.
 */
package com.ralnevan.global.android.bank.iab;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.util.DecodedPayload;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.PayloadTranscoder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseVerifier implements NonceProvider {
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Pool of pre-generated nonces, popped last-in first-out and topped up by refillNonces.
     */
    private Stack<Long> nonces = new Stack<Long>();
    /**
     * Seeded with the construction time in milliseconds; supplies the low three digits of each
     * nonce.
     */
    private Random random = new Random(new Date().getTime());
    /**
     * Nonces handed out by nextNonce that no parsed response has yet removed.
     */
    protected HashSet<Long> issuedNonces = new HashSet<Long>();

    @Override
    public final void removeNonce(long nonce) {
        // Removing a nonce that was never issued, or was already removed, leaves the set
        // unchanged.
        issuedNonces.remove(nonce);
    }

    /**
     * One order from a billing response; the fields are public and mutable, and equality covers
     * all six of them.
     */
    public final static class PurchaseData {
        public String developerPayload;
        public String orderId;
        public String productId;
        public long purchaseTime;
        public Consts.PurchaseState state;
        public String notificationId;
        /**
         * Shared by every instance and thread; it is keyed by purchase, so lookups depend on
         * equals and hashCode below.
         */
        public static ConcurrentHashMap<PurchaseData, VerifiedPurchaseState> verifiedStates = new ConcurrentHashMap<PurchaseData, VerifiedPurchaseState>();

        public PurchaseData(Consts.PurchaseState state, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload) {
            this.state = state;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof PurchaseData)) {
                return false;
            }
            PurchaseData other = (PurchaseData) o;

            return ((this.state == other.state &&
                    this.notificationId.equals(other.notificationId) &&
                    this.productId.equals(other.productId) &&
                    this.orderId.equals(other.orderId) &&
                    this.purchaseTime == other.purchaseTime &&
                    this.developerPayload.equals(other.developerPayload)));
        }

        @Override
        public final int hashCode() {
            // Hashing only notificationId stays consistent with equals, because equal purchases
            // always share that value.
            return notificationId.hashCode();
        }
    }

    /**
     * Parses the signed data of a Google IAB response into its individual purchases.
     * @param signedData the signed data containing the nonce, and the individual purchase info.
     * @return Return a list of purchases data, or null if the data is empty or cannot be parsed.
     */
    public final ArrayList<PurchaseData> parsePurchases(String signedData) {
        // Null or zero-length input yields null rather than an empty list.
        if (signedData == null || signedData == "" || signedData.length() == 0) {
            Logger.error("PurchaseVerifier", "data is null");
            return null;
        }
        Logger.info("PurchaseVerifier", "signedData: " + signedData);
        long nonce;
        JSONArray orders = null;
        int numTransactions = 0;
        try {
            JSONObject json = new JSONObject(signedData);

            // optLong yields 0 when the nonce key is absent or not numeric, so parsing continues
            // without a nonce.
            nonce = json.optLong("nonce");
            Logger.debug("PurchaseVerifier", "nonce: " + nonce);
            // A missing or non-array orders key leaves numTransactions at 0, which gives an empty
            // list rather than null.
            orders = json.optJSONArray("orders");
            if (orders != null) {
                numTransactions = orders.length();
            }
            Logger.debug("PurchaseVerifier", "numTransactions: " + numTransactions);
        } catch (JSONException e) {
            Logger.warn("PurchaseVerifier", "Signed data decode error", e);
            return null;
        }

        ArrayList<PurchaseData> purchaseArray = new ArrayList<PurchaseData>();

        // One malformed order discards the whole batch: any JSONException returns null, and the
        // nonce is left issued.
        for (int i = 0; i < numTransactions; i++) {
            Logger.debug("PurchaseVerifier", "Transaction:# " + i);
            JSONObject object;
            try {
                object = orders.getJSONObject(i);
                // purchaseState, productId, packageName and purchaseTime are required; orderId
                // defaults to an empty string, and notificationId and developerPayload default to
                // null.
                int response = object.getInt("purchaseState");
                Logger.debug("PurchaseVerifier", "  response: " + response);
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
                String productId = object.getString("productId");
                String packageName = object.getString("packageName");
                long purchaseTime = object.getLong("purchaseTime");
                String orderId = object.optString("orderId", "");

                String notificationId = null;
                if (object.has("notificationId")) {
                    notificationId = object.getString("notificationId");
                }

                String developerPayload = object.optString("developerPayload", null);

                Logger.debug("PurchaseVerifier", "  productId: " + productId);
                Logger.debug("PurchaseVerifier", "  packageName: " + packageName);
                Logger.debug("PurchaseVerifier", "  purchaseTime: " + purchaseTime);
                Logger.debug("PurchaseVerifier", "  orderId: " + orderId);
                Logger.debug("PurchaseVerifier", "  notifyId: " + notificationId);
                Logger.debug("PurchaseVerifier", "  developerPayload: " + developerPayload);

                PurchaseData purchase = new PurchaseData(
                        purchaseState, notificationId, productId, orderId, purchaseTime, developerPayload);
                purchaseArray.add(purchase);
            } catch (JSONException e) {
                Logger.warn("PurchaseVerifier", "JSON exception: ", e);
                return null;
            }
        }
        // Reached only after every order has parsed, so a failed response never clears its nonce.
        removeNonce(nonce);
        return purchaseArray;
    }

    private void refillNonces() {
        // Each batch adds ten nonces, each the current time in milliseconds times 1000 plus a
        // random 0 to 999; a clock reading of 5 ms gives a nonce from 5000 to 5999.
        for (int i = 0; i < 10; ++i) {
            long nonce = (new Date().getTime()) * 1000 + random.nextInt(1000);
            Logger.debug("PurchaseVerifier", "Generated nonce: " + nonce);
            nonces.push(nonce);
        }
    }

    @Override
    public final long nextNonce() {
        // True only before the first call, because each call tops the pool up before it returns.
        if (nonces.size() <= 0) {
            Logger.error("PurchaseVerifier", "Nonce pool has no available nonces");
            refillNonces();
        }
        long id = nonces.pop();
        // Recorded so that parsePurchases can remove it when the matching response arrives.
        issuedNonces.add(id);
        Logger.debug("PurchaseVerifier", "Nonce pool has " + nonces.size() + " nonces");

        if (nonces.size() < 5) {
            refillNonces();
        }
        return id;
    }

    /**
     * Receives each parsed purchase with the developer id and credit item decoded from its
     * developer payload.
     */
    public static interface PurchaseCallback {
        void onPurchaseVerified(PurchaseData purchaseData, String developerId, BankCreditItem creditItem);
    }

    /**
     * Returns true when at least one purchase reached the callback; a null parse result or an
     * empty order list both give false.
     */
    public static boolean verifyPurchases(String signedData, PurchaseCallback purchaseCallback) {
        final PurchaseVerifier purchaseVerifier = new PurchaseVerifier();
        final ArrayList<PurchaseData> purchases = purchaseVerifier.parsePurchases(signedData);

        boolean verifiedAtLeastOne = false;
        if (purchases != null) {
            for (PurchaseData purchaseData : purchases) {
                final PayloadTranscoder transcoder = new PayloadTranscoder();
                // The decoded pair's first element is passed on as the developer id and its second
                // as the credit item.
                final DecodedPayload decodedPayload = transcoder.decodePayload(purchaseData.developerPayload);
                purchaseCallback.onPurchaseVerified(purchaseData, (String) decodedPayload.first, (BankCreditItem) decodedPayload.second);
                verifiedAtLeastOne = true;
            }
        } else {
            Logger.info("PurchaseVerifier", "purchases is null");
        }
        return verifiedAtLeastOne;
    }

    /**
     * A container to keep a purchase data and its associated developerId and creditItem.
     */
    public static final class PurchaseRecord {
        private PurchaseData purchase;
        /**
         * verifiedPurchases fills this with the decoded developer id, not the raw developer
         * payload.
         */
        private String payload;
        private BankCreditItem creditItem;

        public PurchaseRecord(PurchaseData purchase, String payload, BankCreditItem creditItem) {
            this.purchase = purchase;
            this.payload = payload;
            this.creditItem = creditItem;
        }

        public final PurchaseData getPurchase() {
            return purchase;
        }

        public final String getPayload() {
            return payload;
        }

        public final BankCreditItem getCreditItem() {
            return creditItem;
        }
    }

    /**
     * List all verified purchases, after parsing a Google IAB response.
     * @param signedData the signed data containing the nonce, and the individual purchase info.
     * @return Return a list of verified purchases and the associated data, if any.
     */
    public static List<PurchaseRecord> verifiedPurchases(String signedData) {
        // Filled in callback order, one record per parsed order; it is empty, never null, when
        // parsing fails or finds no orders.
        final ArrayList<PurchaseRecord> records = new ArrayList<PurchaseRecord>();

        verifyPurchases(signedData, new PurchaseCallback() {
            @Override
            public void onPurchaseVerified(PurchaseData purchase, String developerId, BankCreditItem creditItem) {
                records.add(new PurchaseRecord(purchase, developerId, creditItem));
            }
        });

        return records;
    }

    /**
     * Outcome codes for a purchase check, each tied to a fixed integer from 0 to 3 in declaration
     * order.
     */
    public enum VerifiedPurchaseState {
        SUCCESS(0),
        FAIL(1),
        INVALID_PAYMENT(2),
        ERROR(3);

        /**
         * Numeric code given at declaration; it is package-visible and never reassigned after
         * construction.
         */
        int state;

        VerifiedPurchaseState(int i) {
            state = i;
        }

    }
}
