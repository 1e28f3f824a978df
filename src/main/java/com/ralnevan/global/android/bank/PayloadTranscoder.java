/*
 * Converts between a purchase payload JSON object and the store visit id and credit item it
 * carries. makePayload writes the visit id under "s", the item under "i" and the current user's id
 * under "userid". decodePayload reads "s" and "i" back, and its string overload parses the text
 * first. JSON errors are logged rather than thrown, so a result is returned even when only part of
 * it could be filled.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.DecodedPayload;
import com.ralnevan.global.android.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadTranscoder implements Serializable {

    private static final long serialVersionUID = 1L;

    public PayloadTranscoder() {
    }

    public JSONObject makePayload(String storeVisitId, BankCreditItem item) {
        Logger.debug("PayloadTranscoder", "makePayload: storeVisitId=" + storeVisitId);
        JSONObject payloadObject = new JSONObject();
        try {
            payloadObject.put("s", storeVisitId);
            payloadObject.put("i", item.toJSON(true, 190));
            try {
                // The user id is optional. A missing session or user shows up as a
                // NullPointerException, which is logged; the payload keeps "s" and "i" but has no
                // "userid".
                payloadObject.put("userid", Ralnevan.__private.getSession().getCurrentUser().getId());
            } catch (NullPointerException e) {
                Logger.exception("PayloadTranscoder", "NullPointerException in makePayload: ", e);
            }
        } catch (JSONException e) {
            Logger.exception("PayloadTranscoder", "JSONException in makePayload: ", e);
        }
        Logger.debug("PayloadTranscoder", "makePayload: " + payloadObject);
        return payloadObject;
    }

    public DecodedPayload<String, BankCreditItem> decodePayload(String purchasePayload) {
        // Null or unparsable text both give DecodedPayload.of with an empty string in place of
        // parsed values.
        if (purchasePayload == null) {
            return DecodedPayload.of("");
        } else {
            try {
                JSONObject payloadObject = new JSONObject(purchasePayload);
                return decodePayload(payloadObject);
            } catch (JSONException e) {
                return DecodedPayload.of("");
            }
        }
    }

    public DecodedPayload<String, BankCreditItem> decodePayload(JSONObject payloadObject) {
        Logger.debug("PayloadTranscoder", "decodePayload: " + payloadObject);
        JSONObject itemObject;
        BankCreditItem item = null;
        String storeVisitId = null;
        // "i" is read before "s". If "i" is missing, both values stay null. If only "s" is
        // missing, the item is kept and the visit id is null.
        try {
            itemObject = payloadObject.getJSONObject("i");
            item = new BankCreditItem(itemObject, true);
            storeVisitId = payloadObject.getString("s");
        } catch (JSONException e) {
            Logger.exception("PayloadTranscoder", "JSONException in decodePayload: ", e);
        }
        return new DecodedPayload<String, BankCreditItem>(storeVisitId, item);
    }
}
