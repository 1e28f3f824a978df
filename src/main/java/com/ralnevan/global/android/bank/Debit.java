package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item purchases with coins. continueTransaction runs an existing transaction through the confirm
 * screen (DebitTransactionActivity) and reports the result it broadcasts; one purchase runs at a
 * time (TransactionLock).
 */
@PublicAPI
public class Debit {

    /**
     * transaction is set only with success. error is set only with error, and even then it may be
     * null if the screen put no "error" extra.
     */
    public interface IContinueTransactionCallback {
        public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * transaction is set only with success; error only with error.
     */
    public interface ICancelTransactionCallback {
        public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    /** The analytics of the current bank visit. */
    public static IBankAnalyticsManager getAnalytics() {
        // TransactionCanceller also takes its visit from here, so every cancel is reported under
        // the current visit.
        return BankAnalytics.getInstance().getCurrentManager(true, false);
    }

    /**
     * Shows the transaction's item and price for the user to confirm, and authorizes it on the
     * bank when confirmed. The callback gets success with the authorized transaction, cancel, or
     * error; while another purchase runs, it gets UI_ACTIVITY_ALREADY_SHOWING at once.
     */
    public static void continueTransaction(Activity activity, String transactionId, final IContinueTransactionCallback callback) {
        // Fails at once, before any receiver is registered or screen started. This way a second
        // purchase never picks up the result broadcast of the running one.
        if (!TransactionLock.lock()) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING), null);
            return;
        }
        // Registered before the screen starts, so the result broadcast cannot arrive while no
        // receiver listens. The broadcast is local to the process.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One purchase, one result.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                // A result broadcast without the extra counts as ERROR. The extra is an ordinal of
                // Result, so the sender and this switch depend on the same enum order.
                int result = intent.getIntExtra("result", DebitTransactionActivity.Result.ERROR.ordinal());
                switch (DebitTransactionActivity.Result.values()[result]) {
                    case OK:
                        try {
                            // The "transaction" extra holds the transaction as a JSON string. If
                            // it cannot be read, the callback gets a PARSE_ERROR instead of
                            // success.
                            Transaction transaction = new Transaction(new JSONObject(intent.getStringExtra("transaction")));
                            callback.onComplete(CancelableAPIStatus.success, null, transaction);
                        } catch (JSONException e) {
                            Logger.error("Debit", "Unreadable transaction in the result", e);
                            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.PARSE_ERROR, e), null);
                        }
                        break;
                    case CANCEL:
                        callback.onComplete(CancelableAPIStatus.cancel, null, null);
                        break;
                    default:
                        // Any other result, ERROR included, passes on the Error the screen put
                        // under "error". getParcelableExtra gives null when none was put.
                        callback.onComplete(CancelableAPIStatus.error, (Error) intent.getParcelableExtra("error"), null);
                        break;
                }
            }
        }, new IntentFilter("transactionActivityComplete"));

        // Only the transaction id goes to the screen.
        activity.startActivity(new Intent(activity, DebitTransactionActivity.class).putExtra("transactionId", transactionId));
    }

    /** Cancels the transaction on the bank; the callback gets the cancelled transaction or the error. */
    public static void cancelTransaction(String transactionId, ICancelTransactionCallback callback) {
        // Does not take TransactionLock, so a cancel can run while a purchase is showing.
        TransactionCanceller.cancel(transactionId, callback);
    }
}
