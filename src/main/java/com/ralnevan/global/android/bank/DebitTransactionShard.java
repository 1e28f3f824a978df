/*
 * Base for debit shards. It provides a static dialog holder shared by all shards, broadcast
 * helpers that report the outcome locally under the action "transactionActivityComplete", and the
 * need-coin web screen launcher with retry. Subclasses override onShardFinished for teardown,
 * which the need-coin path calls; here it does nothing. The dialog holder keeps one static slot
 * per dialog kind, so at most one progress, confirm and need-coin dialog is tracked at a time
 * across every shard.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.DialogManager;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.ui.ShardLifeCycleHandler;
import com.ralnevan.global.android.ui.webview.ExperienceIds;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.util.AlertHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DebitTransactionShard extends ShardLifeCycleHandler {

    @PrivateAPI
    static class DebitDialog {

        private static ProgressDialog progressDialog;
        private static AlertDialog confirmDialog;
        private static AlertDialog noMobaCoinDialog;

        public static void showProgress(final Activity activity) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A dialog already showing is left alone, and a hidden one is reused, so
                    // repeated calls never stack spinners.
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    } else if (progressDialog == null) {
                        progressDialog = DialogManager.getInstance().createProgressDialog(activity);
                        progressDialog.show();
                    }
                }
            });
        }

        public static void showConfirmDialog(final Activity activity, final BillingItem billingItem, final ItemData itemData, final int balance, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Each call replaces the stored reference; a null result from the factory
                    // means nothing is shown.
                    confirmDialog = DialogManager.getInstance().createConfirmDialog(activity, billingItem, itemData, balance, okListener, cancelListener);
                    if (confirmDialog != null) {
                        confirmDialog.show();
                    }
                }
            });
        }

        /**
         * The current dialog is captured for the posted dismiss and the field is cleared at once,
         * so a later showProgress builds a fresh dialog.
         */
        public static void dismissProgress(final Activity activity) {
            dismissDialog(activity, progressDialog);
            progressDialog = null;
        }

        public static void dismissConfirmDialog(final Activity activity) {
            dismissDialog(activity, confirmDialog);
            confirmDialog = null;
        }

        public static void dismissNoMobaCoinDialog(final Activity activity) {
            dismissDialog(activity, noMobaCoinDialog);
            noMobaCoinDialog = null;
        }

        /**
         * Does nothing for a null or hidden dialog.
         */
        protected static void dismissDialog(final Activity activity, final Dialog dialog) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Broadcasts are local to the app process. "result" holds a Result ordinal; success adds the
     * transaction as a JSON string and error adds the Error as a Parcelable.
     */
    protected static void sendCancelBroadcast(Activity activity) {
        Intent intent = new Intent("transactionActivityComplete");
        intent.putExtra("result", DebitTransactionActivity.Result.CANCEL.ordinal());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    protected static void sendSuccessBroadcast(Activity activity, Transaction transaction) {
        Intent intent = new Intent("transactionActivityComplete");
        intent.putExtra("result", DebitTransactionActivity.Result.OK.ordinal());
        intent.putExtra("transaction", transaction.toJson().toString());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    protected static void sendErrorBroadcast(Activity activity, com.ralnevan.global.android.lang.Error error) {
        Intent intent = new Intent("transactionActivityComplete");
        intent.putExtra("result", DebitTransactionActivity.Result.ERROR.ordinal());
        intent.putExtra("error", (Parcelable) error);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Called from showNoMobaCoinDialog, so subclass teardown runs on the need-coin path too.
     */
    protected void onShardFinished() {
    }

    /**
     * Returns false after ending the shard when the activity is finishing, without sending any
     * broadcast. Otherwise it launches the screen and returns true, and the outcome arrives later
     * through the listener keyed by a random request id.
     */
    protected final boolean showNoMobaCoinDialog(final Activity activity, BillingItem billingItem, IBankAnalyticsManager analytics, final RetryCallback retryCallback) {
        Logger.info("DebitTransactionShard", "showNoMobaCoinDialog - start");
        // Reported even when the screen ends up not being shown.
        analytics.reportBankNeedMobaDlgShow();

        if (activity.isFinishing()) {
            Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - activity finishing");
            onShardFinished();
            return false;
        }

        String requestId = UUID.randomUUID().toString();
        RalnevanWebViewActivity.ResultCallback callback = new RalnevanWebViewActivity.ResultCallback() {

            @Override
            public void onResult(DismissableAPIStatus status, int errorCode, String errorMessage) {
                Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - returned status " + status + ((status == DismissableAPIStatus.error) ? " (" + errorCode + ": " + errorMessage + ")" : ""));
                switch (status) {
                    // Error and dismiss both end the shard and then broadcast a cancel, not an
                    // error; an error message, if present, is shown first.
                    case error:
                        if (errorMessage != null) {
                            AlertHelper.create(activity, errorMessage).show();
                        }
                        onShardFinished();
                        DebitTransactionShard.sendCancelBroadcast(activity);
                        break;
                    case dismiss:
                        onShardFinished();
                        DebitTransactionShard.sendCancelBroadcast(activity);
                        break;
                    case success:
                        // Success hands control back to the subclass through the retry callback
                        // and does not end the shard.
                        retryCallback.onRetry();
                        break;
                    default:
                        break;
                }
            }
        };
        // The listener is registered before the launch, so the result for this request id cannot
        // arrive unhandled.
        RalnevanWebViewActivity.listenForResult(requestId, callback);

        JSONObject options = new JSONObject();
        try {
            // ITEM_COST is unit price times quantity as text: 50 × 4 gives "200".
            options.put("ITEM_COST", String.valueOf(billingItem.getItem().getPrice() * billingItem.getQuantity()));
        } catch (JSONException jse) {
            Logger.error("DebitTransactionShard", "Unable to add item cost to experience options");
            // Turns the checked JSON failure into an unchecked exception for the caller.
            throw new RuntimeException("Unable to add item cost. Billing item price or quantity is invalid!");
        }
        // Full screen and not dismissable; only the screen's own result ends it.
        RalnevanWebViewActivity.launch(activity, new RalnevanWebViewConfig().setExperienceId(ExperienceIds.NEED_MOBACOIN).setPresentationMode(RalnevanWebViewExperience.PresentationMode.FullScreen).setOptions(options).disableDismissable().setAnimated(true), requestId);
        return true;
    }

    /**
     * Notified by subclasses at the end of onShardFinished, after cleanup.
     */
    public interface ShardListener {

        public void onComplete(DebitTransactionShard shard);
    }

    /**
     * Run when the need-coin screen returns success; subclasses reset to START and resume.
     */
    public interface RetryCallback {

        public void onRetry();
    }

    @Override
    public void onActivityAttached(Activity activity) {
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState, Activity activity) {
    }
}
