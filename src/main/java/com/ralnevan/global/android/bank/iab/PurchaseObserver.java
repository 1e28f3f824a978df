package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Receives the store's answers that {@link PurchaseStateReceiver} passes on to the one registered
 * observer.
 */
public interface PurchaseObserver {

    /**
     * PurchaseStateReceiver calls these four through post, so they run on the observer's thread.
     */
    void onBillingSupported(boolean supported);

    void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    /**
     * The signed data and signature arrive as the receiver got them; nothing checks them on the
     * way.
     */
    void onPurchaseStateChanged(String signedData, String signature);

    /** Opens the store's buy page for a purchase request. */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent);

    /** Runs a callback on the observer's own thread. */
    void post(Runnable callback);
}
