/*
 * Wraps the store's in-app billing service, API version 3, behind callback methods. startSetup
 * binds the service asynchronously, and service is null until onServiceConnected runs, so
 * queryInventory, launchPurchaseFlow and consume only work after setup succeeds.
 * launchPurchaseFlow opens the buy screen and stores its listener. The activity must forward its
 * result to handleActivityResult, which clears that listener and reports the purchase. Each
 * outcome is a BillingResult wrapping the store's integer response code and a short label.
 */
package com.ralnevan.ww.android.bank.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.global.android.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * In-app billing (store API version 3) for one purchase flow: binds the store's billing service,
 * lists the owned purchases, starts the store's buy screen and consumes purchases. Every listener
 * is called once per call; the buy screen's answer comes back through handleActivityResult.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";
    /**
     * These values match the store's billing response codes; 0 means success.
     */
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    static final int RESPONSE_ERROR = 6;
    private static final int API_VERSION = 3;
    // The request code BankPurchaseFlow names for the buy screen.
    private static final int REQUEST_CODE = 809;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * The application context, so binding and package lookups do not depend on the activity passed
     * in.
     */
    private final Context context;
    /**
     * Set on connect and cleared on disconnect; calls that use it assume setup has completed.
     */
    private IInAppBillingService service;
    /**
     * Non-null only while a buy screen is pending; it is taken and cleared by
     * handleActivityResult, so each purchase is reported once.
     */
    private PurchaseListener purchaseListener;

    public BillingHelper(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void startSetup(final SetupListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Stays 3, billing unavailable, if asInterface yields no service.
                int response = RESPONSE_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        // The service answers 0 when in-app items are supported at API version 3
                        // for this package.
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
                    }
                } catch (RemoteException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    response = RESPONSE_ERROR;
                }
                listener.onSetupFinished(new BillingResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package matters because bindService rejects implicit service intents on
        // newer Android versions.
        intent.setPackage("com.android.vending");
        // bindService returns false when nothing could be bound, so onServiceConnected will never
        // run and the listener is called here instead.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "No billing service"));
        }
    }

    public void queryInventory(QueryInventoryListener listener) {
        Inventory inventory = new Inventory();
        int response;
        try {
            // A null continuation token asks for the first page of owned purchases.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "inapp", null);
            response = owned.getInt("RESPONSE_CODE");
            if (response == RESPONSE_OK) {
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists run in parallel: signature i belongs to purchase data i.
                for (int i = 0; i < data.size(); i++) {
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }
            }
        } catch (RemoteException e) {
            Logger.exception(TAG, e.getMessage(), e);
            response = RESPONSE_ERROR;
        } catch (JSONException e) {
            Logger.exception(TAG, e.getMessage(), e);
            response = RESPONSE_ERROR;
        }
        // Called even on error. The inventory is then empty, or holds the purchases parsed before
        // a JSONException stopped the loop.
        listener.onQueryInventoryFinished(new BillingResult(response, "Query inventory"), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType,
            PurchaseListener listener, String developerPayload) {
        try {
            // developerPayload is handed to the store with the purchase request.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Buy " + sku), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the screen starts so that handleActivityResult can find it when the
            // result arrives.
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            Logger.exception(TAG, e.getMessage(), e);
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR, "Buy " + sku), null);
        } catch (IntentSender.SendIntentException e) {
            Logger.exception(TAG, e.getMessage(), e);
            // No screen was opened, so the pending listener is dropped and the failure is reported
            // at once.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR, "Buy " + sku), null);
        }
    }

    /**
     * Takes the buy screen's answer. Returns false for results of other requests. A cancelled
     * screen counts as the user cancelling (response 1).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when no flow is pending, so the caller can
        // handle the result elsewhere.
        if (requestCode != REQUEST_CODE || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        // Worked cases: RESULT_CANCELED gives 1; any other result with no data gives 6; otherwise
        // the RESPONSE_CODE extra is used, defaulting to 0 when it is absent.
        int response = resultCode == Activity.RESULT_CANCELED ? RESPONSE_USER_CANCELED
                : data == null ? RESPONSE_ERROR : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        Purchase purchase = null;
        if (response == RESPONSE_OK) {
            try {
                // The Purchase constructor parses the purchase JSON; if that fails, the response
                // becomes 6 and purchase stays null.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException e) {
                Logger.exception(TAG, e.getMessage(), e);
                response = RESPONSE_ERROR;
            }
        }
        listener.onPurchaseFinished(new BillingResult(response, "Purchase"), purchase);
        return true;
    }

    public void consume(Purchase purchase, ConsumeListener listener) {
        int response;
        try {
            // Consumes by the purchase's token; the service's response code is passed on
            // unchanged.
            response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
        } catch (RemoteException e) {
            Logger.exception(TAG, e.getMessage(), e);
            response = RESPONSE_ERROR;
        }
        listener.onConsumeFinished(purchase, new BillingResult(response, "Consume " + purchase.getSku()));
    }
}
