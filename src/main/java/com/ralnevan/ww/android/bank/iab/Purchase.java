package com.ralnevan.ww.android.bank.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase record as the store signs it: the JSON data (orderId, productId, purchaseToken,
 * developerPayload, ...) and its signature, both sent to the bank server as the receipt.
 */
public class Purchase {
    private final String data;
    private final String signature;
    private final String sku;
    private final String token;

    /**
     * Throws JSONException when data is not a JSON object or lacks productId or purchaseToken, and
     * then no Purchase is built.
     */
    Purchase(String data, String signature) throws JSONException {
        JSONObject json = new JSONObject(data);
        // The text is kept as received, not re-serialized from json, so it stays the exact data
        // the signature was made over.
        this.data = data;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.token = json.getString("purchaseToken");
    }

    public String getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }

    String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase: " + data;
    }
}
