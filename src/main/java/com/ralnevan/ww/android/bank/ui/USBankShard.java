/*
 * Drives one bank visit from a shard hosted in an activity. start binds the store coordinator,
 * registers for local broadcasts and loads the coin packs behind a progress dialog, then a list
 * dialog offers them. A chosen pack goes to the coordinator, and its success, a load failure, a
 * cancel or the dismiss broadcast each lead to sendResult, which broadcasts at most once. Teardown
 * waits for the acknowledgement carrying this shard's responseId, or for the host's destruction;
 * finish then unregisters, unbinds and tells the listener or the host's emitter.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.CreditInventory;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.GoogleResponseHandler;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardLifeCycleHandler;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity.ResultType;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The bank of the older store flow: lists the coin packs the bank sells and buys the chosen one
 * through the store (CreditPurchaseCoordinator). It reports one result ("USBankActivity.Result":
 * resultType, responseId, error) and finishes when the result's receiver answers with
 * "USBankActivity.ShardResultReceived" for its responseId. The coordinator's retry dialog is heard
 * through "USBankRetry" and "USBankDismissDialog".
 */
public final class USBankShard extends ShardLifeCycleHandler {

    /**
     * Called once, from finish, when a caller supplies one; without it finish detaches the shard
     * from the host activity's lifecycle emitter instead.
     */
    public interface OnFinishListener {
        void onFinish();
    }

    private static final String TAG = "USBankShard";

    private Activity activity;
    private final Intent intent;
    private final OnFinishListener onFinishListener;
    /**
     * Fresh for each shard, so an acknowledgement of another visit's result does not finish this
     * one.
     */
    private final String responseId = UUID.randomUUID().toString();
    private final GoogleResponseHandler responseHandler = new GoogleResponseHandler();
    private IBankAnalyticsManager analytics;
    private CreditPurchaseCoordinator coordinator;
    private ArrayList<BankCreditItem> items;
    private ProgressDialog progressDialog;
    /**
     * started guards start against a second call, resultSent lets only the first outcome be
     * broadcast, and finished makes teardown run once and stops showItems from reopening the list.
     */
    private boolean started;
    private boolean resultSent;
    private boolean finished;

    /**
     * Only the three actions registered in start reach this receiver, so the last branch handles
     * the acknowledgement; a retry re-enters purchase with the item carried in USBankRetryItem.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent received) {
            String action = received.getAction();
            if ("USBankDismissDialog".equals(action)) {
                // Closing the retry dialog counts as leaving the bank; the shard stays up until
                // the acknowledgement arrives.
                sendResult(ResultType.DISMISS, null);
            } else if ("USBankRetry".equals(action)) {
                purchase((BankCreditItem) received.getSerializableExtra("USBankRetryItem"));
            } else if (responseId.equals(received.getStringExtra("responseId"))) {
                finish();
            }
        }
    };

    public USBankShard(Activity activity, Intent intent, OnFinishListener onFinishListener) {
        this.activity = activity;
        this.intent = intent;
        this.onFinishListener = onFinishListener;
    }

    /**
     * Binds the store and shows the coin packs. Runs on the UI thread.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        // The caller's manager is used when the intent carries one; otherwise one is created here.
        analytics = (IBankAnalyticsManager) intent.getSerializableExtra("analytics");
        if (analytics == null) {
            analytics = BankAnalytics.getInstance().createManager(true, false);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("USBankDismissDialog");
        filter.addAction("USBankRetry");
        filter.addAction("USBankActivity.ShardResultReceived");
        // Registered before any purchase begins so a retry or dismiss is not missed; finish is the
        // only place it is unregistered.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(receiver, filter);

        coordinator = CreditPurchaseCoordinator.createFromUIThread(activity, responseHandler, analytics, null);
        coordinator.bindToBillingService();

        // Indeterminate, and shown until the packs load or fail; both callbacks dismiss it before
        // going on.
        progressDialog = ProgressDialog.show(activity, null, RalnevanResource.getString("ralnevan_loading_data"), true);
        new CreditInventory().getItems(analytics, new ICreditPurchaseCoordinator.ItemsListener() {
            @Override
            public void onItemsLoaded(ArrayList<BankCreditItem> loaded) {
                dismissProgress();
                items = loaded;
                showItems();
            }

            @Override
            public void onFailure(Error e) {
                dismissProgress();
                Logger.warn(TAG, "Coin packs could not be loaded", e);
                // A failed load ends the visit with ERROR instead of showing an empty list.
                sendResult(ResultType.ERROR, e);
            }
        });
    }

    private void showItems() {
        // A list reopened by a failed purchase after the visit has ended is not shown again.
        if (finished || resultSent) {
            return;
        }
        String[] labels = new String[items.size()];
        String template = RalnevanResource.getString("ralnevan_bank_item");
        for (int i = 0; i < labels.length; i++) {
            // Each label fills the template's placeholders: a template "__quantity__ coins for
            // __price__" with value "100" and price "0.99" gives "100 coins for 0.99".
            labels[i] = template.replace("__quantity__", items.get(i).getValue()).replace("__price__", items.get(i).getPrice());
        }
        new AlertDialog.Builder(activity)
                .setTitle(RalnevanResource.getString("ralnevan_bank_title"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, and labels and items share positions.
                        purchase(items.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the list (for example with Back) ends the visit without a
                        // purchase, reported as DISMISS.
                        sendResult(ResultType.DISMISS, null);
                    }
                })
                .show();
    }

    /**
     * Buys a coin pack; success comes once the bank credited it. A declined or cancelled purchase
     * shows the packs again.
     */
    private void purchase(BankCreditItem item) {
        // Null before start and after finish, so a late retry broadcast or click then does
        // nothing.
        if (coordinator == null) {
            return;
        }
        coordinator.purchaseItem(activity, item, new ICreditPurchaseCoordinator.PurchaseListener() {
            @Override
            public void onSuccess() {
                sendResult(ResultType.COMPLETE, null);
            }

            @Override
            public void onError() {
                // A failed purchase reopens the list so the user can pick again; no result is
                // sent.
                showItems();
            }
        });
    }

    private void sendResult(ResultType type, Error error) {
        // Only the first outcome is broadcast; later ones, such as DISMISS from onDestroy2 after
        // COMPLETE, are dropped.
        if (resultSent) {
            return;
        }
        resultSent = true;
        Intent result = new Intent("USBankActivity.Result");
        result.putExtra("resultType", type);
        result.putExtra("responseId", responseId);
        if (error != null) {
            // Only the ERROR path passes an error; other results leave this extra out.
            result.putExtra("error", (Parcelable) error);
        }
        LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).sendBroadcast(result);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when already dismissed, so a second call does nothing.
        progressDialog = null;
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        // Unregistered first so no retry or acknowledgement arriving during teardown re-enters the
        // shard.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).unregisterReceiver(receiver);
        dismissProgress();
        if (coordinator != null) {
            coordinator.unbindFromBillingService();
            responseHandler.unregister(null);
            // With the coordinator null, purchase does nothing from here on.
            coordinator = null;
        }
        if (onFinishListener != null) {
            onFinishListener.onFinish();
        } else {
            // With no listener, the shard removes itself from the host's emitter, when there is
            // one, to stop lifecycle callbacks.
            ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
            if (emitter != null) {
                emitter.removeListener(this);
            }
        }
    }

    @Override
    public void onCreate2(Bundle savedInstanceState, Activity activity) {
        // The activity given here replaces the constructor's before start uses it for dialogs and
        // the coordinator.
        this.activity = activity;
        start();
    }

    @Override
    public void onActivityAttached(Activity activity) {
        // Keeps later dialogs and purchases on the current host activity.
        this.activity = activity;
    }

    /** A host closed before a result reports DISMISS, as the user left the bank. */
    @Override
    public void onDestroy2() {
        // A shard that never started has nothing registered or bound; sendResult and finish each
        // do nothing if already done.
        if (started) {
            sendResult(ResultType.DISMISS, null);
            finish();
        }
    }
}
