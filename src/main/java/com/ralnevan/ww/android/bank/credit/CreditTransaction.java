package com.ralnevan.ww.android.bank.credit;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonRequestBody;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A credit transaction of the bank: the coins of a store purchase, credited to the current user
 * once the bank has verified the store's receipt.
 */
public final class CreditTransaction {

    public interface Listener {
        /** The bank credited the purchase under this transaction id. */
        void onSuccess(String txnID);

        /** The request failed (no answer, or an error without a bank message). */
        void onError(Error error);

        /** The bank refused the credit; "error_msg" names why (e.g. "bank.errors.invalid_payment"). */
        void onFailure(JSONObject json);
    }

    /**
     * Sends the receipt (the store's signed data and its signature, as JSON) of a purchase of
     * productId to the bank.
     */
    public static void create(String comment, String productId, String receipt, IBankAnalyticsManager analytics, boolean isRetry,
            final Listener listener) {
        try {
            JSONObject item = new JSONObject();
            item.put("sku", productId);
            // Each credit is for exactly one unit of the sku.
            item.put("quantity", 1);

            JSONObject body = new JSONObject();
            body.put("comment", comment);
            body.put("item", item);
            body.put("receipt", receipt);
            body.put("os", "Android");
            // The key is spelled storvisitid. Renaming it changes what the server receives.
            body.put("storvisitid", analytics.getStorVisitId());
            // 1 marks a resend of a receipt that was sent before, and 0 a first send.
            body.put("retry", isRetry ? 1 : 0);

            RequestSender client = Ralnevan.__private.getClientFactory().create(1);
            HttpRequest request = new HttpRequest();
            request.setMethod("POST");
            request.setPath("bank/credit/transaction");
            request.setBody(new JsonRequestBody(body.toString()));

            client.send(request, new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    Logger.debug("CreditTransaction", "credit answer: " + json);
                    // optString gives "" when transaction_id is absent, so onSuccess can receive
                    // an empty id.
                    listener.onSuccess(json.optString("transaction_id"));
                }

                @Override
                public void onFailure(Error error, JSONObject json) {
                    // An error answer that carries "error_msg" is a refusal and goes to onFailure.
                    // Any other error, including one with no body, goes to onError.
                    if (json != null && json.has("error_msg")) {
                        listener.onFailure(json);
                    } else {
                        listener.onError(error);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    // A thrown failure is reported as the network being unavailable, whatever its
                    // cause.
                    listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
                }
            });
        } catch (JSONException e) {
            // Each checked failure here becomes a single onError call.
            listener.onError(new Error(ErrorMap.INVALID_DATA, e));
        } catch (UnsupportedEncodingException e) {
            listener.onError(new Error(ErrorMap.INVALID_DATA, e));
        } catch (InvalidCredentialsConfigurationException e) {
            listener.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }
}
