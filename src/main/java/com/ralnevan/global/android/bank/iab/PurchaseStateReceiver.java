/*
 * Keeps the single registered observer in a static field and forwards each billing answer to it.
 * Registering replaces any earlier observer, and each answer either posts a callback to the
 * observer or, for the buy page, calls it directly.
 */
package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.util.Logger;

/**
 * Passes the billing service's answers on to the one registered purchase observer, on the
 * observer's thread. Answers that come while none is registered are only logged; a purchase state
 * change then stays unconfirmed at the store, which gives it again on a later request.
 */
public final class PurchaseStateReceiver {
    /**
     * Shared across threads; every read and write goes through a synchronized static method, so
     * the class lock guards it.
     */
    private static PurchaseObserver observer;

    public static synchronized void registerObserver(PurchaseObserver purchaseObserver) {
        observer = purchaseObserver;
    }

    public static synchronized void unregisterObserver() {
        observer = null;
    }

    /**
     * Returns null when no observer is registered, after logging the event name so the dropped
     * answer shows in the log.
     */
    private static synchronized PurchaseObserver getObserver(String event) {
        if (observer == null) {
            Logger.warn("PurchaseStateReceiver", "No purchase observer registered for " + event);
        }
        return observer;
    }

    public static void checkBillingSupportedResponse(IBankAnalyticsManager analytics, final boolean supported) {
        // The observer is read once into current; a runnable posted before unregisterObserver
        // still runs on the observer it captured.
        final PurchaseObserver current = getObserver("billing supported");
        if (current != null) {
            current.post(new Runnable() {
                public void run() {
                    current.onBillingSupported(supported);
                }
            });
        }
    }

    /**
     * Unlike the other answers, this one isn't posted: the buy page starts on the caller's thread,
     * and when no observer is registered the failure is reported to analytics.
     */
    public static void buyPageIntentResponse(IBankAnalyticsManager analytics, PendingIntent pendingIntent, Intent intent) {
        PurchaseObserver current = getObserver("buy page");
        if (current == null) {
            analytics.reportIapIntentShowFail("no purchase observer");
        } else {
            current.startBuyPageActivity(pendingIntent, intent);
        }
    }

    public static void responseCodeReceived(IBankAnalyticsManager analytics, final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
        final PurchaseObserver current = getObserver("purchase response " + responseCode);
        if (current != null) {
            current.post(new Runnable() {
                public void run() {
                    current.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    /**
     * Overloaded by request type: restore answers go to onRestoreTransactionsResponse, purchase
     * answers to onRequestPurchaseResponse.
     */
    public static void responseCodeReceived(IBankAnalyticsManager analytics, final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
        final PurchaseObserver current = getObserver("restore response " + responseCode);
        if (current != null) {
            current.post(new Runnable() {
                public void run() {
                    current.onRestoreTransactionsResponse(request, responseCode);
                }
            });
        }
    }

    /**
     * The signed data and signature are passed on unread to the observer's thread.
     */
    public static void onPurchaseStateChanged(final String signedData, final String signature) {
        final PurchaseObserver current = getObserver("purchase state change");
        if (current != null) {
            current.post(new Runnable() {
                public void run() {
                    current.onPurchaseStateChanged(signedData, signature);
                }
            });
        }
    }
}
