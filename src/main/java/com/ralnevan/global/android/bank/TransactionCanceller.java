/*
 * Cancels a transaction through TransactionService.send under the current visit's analytics,
 * parses the cancelled transaction from the answer, and passes it or the error to an optional
 * callback.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancels a transaction on the bank server: POST transactions/{id}/cancel answers
 * {"transaction"}.
 */
public class TransactionCanceller {

    /** Cancels without waiting for the answer; a failure is only logged. */
    public static void cancel(String transactionId) {
        cancel(transactionId, null);
    }

    static void cancel(final String transactionId, final Debit.ICancelTransactionCallback callback) {
        // The transaction id goes into the path as it is given.
        TransactionService.send(Debit.getAnalytics(), "POST", "transactions/" + transactionId + "/cancel", null,
                new TransactionService.ResponseCallback() {
                    public void onSuccess(JSONObject json) throws JSONException {
                        // A missing or malformed transaction key throws here; send catches that
                        // and calls onError with PARSE_ERROR, so the failure is logged and the
                        // callback gets the error.
                        Transaction transaction = new Transaction(json.getJSONObject("transaction"));
                        if (callback != null) {
                            callback.onComplete(SimpleAPIStatus.success, null, transaction);
                        }
                    }

                    public void onError(Error error) {
                        Logger.error("TransactionCanceller", "Could not cancel transaction " + transactionId, error);
                        // The callback is null when the one-argument cancel was used.
                        if (callback != null) {
                            callback.onComplete(SimpleAPIStatus.error, error, null);
                        }
                    }
                });
    }
}
