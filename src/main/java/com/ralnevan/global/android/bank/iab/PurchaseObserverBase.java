/*
 * Supplies the two observer methods that don't depend on the purchase flow, leaving the
 * store-answer callbacks to subclasses.
 */
package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.util.Logger;

/**
 * Base of the purchase observers: callbacks run on the thread of the given handler, and the buy
 * page is opened from the observer's context.
 */
public abstract class PurchaseObserverBase implements PurchaseObserver {
    protected final Context context;
    protected final IBankAnalyticsManager analyticsManager;
    private final Handler handler;

    public PurchaseObserverBase(Context context, IBankAnalyticsManager analyticsManager, Handler handler) {
        this.context = context;
        this.analyticsManager = analyticsManager;
        this.handler = handler;
    }

    @Override
    public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // Sends with result code 0 and the store's intent as fill-in data, from this
            // observer's context.
            pendingIntent.send(context, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Logger.error("PurchaseObserverBase", "Buy page could not be opened", e);
            // A cancelled pending intent can't open the page, so the failure is reported with the
            // "CANCELED: " prefix and the exception message.
            analyticsManager.reportIapIntentShowFail("CANCELED: " + e.getMessage());
        }
    }

    @Override
    public void post(Runnable callback) {
        // Runnables run on the handler's looper, which fixes the thread of every callback that
        // PurchaseStateReceiver posts.
        handler.post(callback);
    }
}
