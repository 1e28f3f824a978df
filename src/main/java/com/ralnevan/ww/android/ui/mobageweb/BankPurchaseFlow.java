/*
 * Runs one in-app purchase of bank credit for a web bridge request and reports the outcome to that
 * request's callback. The constructor builds the credit item from the request parameters, sends
 * activity results to the billing helper and creates that helper. startSetup must be called next:
 * it starts billing setup, then queries inventory. If the SKU is already owned, its receipt is
 * posted to the server right away; otherwise the purchase flow runs and the new receipt is posted.
 * When the server accepts a receipt, the purchase is consumed, and the status sent to the caller
 * depends on the shared purchaseSucceeded flag.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.http.RalnevanJsonHttpResponseHandler;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.ww.android.bank.iab.BillingHelper;
import com.ralnevan.ww.android.bank.iab.BillingResult;
import com.ralnevan.ww.android.bank.iab.Inventory;
import com.ralnevan.ww.android.bank.iab.Purchase;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.CredentialsFactory;
import com.ralnevan.ww.android.network.util.JsonRequestBody;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one request: creditItem, callback and purchaseSucceeded belong to that
 * purchase, and the three listener fields below close over them.
 */
public class BankPurchaseFlow {

    private static final String TAG = BankPurchaseFlow.class.getSimpleName();
    /**
     * These status strings are passed as the first argument of callback.onResult. 205 means
     * consumed with no new purchase, 200 consumed after a new purchase, 0 server failure, 400
     * receipt refused, 401 purchase error, 403 consume error, 404 user cancel, 500 setup or
     * inventory failure.
     */
    private final String STATUS_RESET_CONTENT = "205";
    private final String STATUS_OK = "200";
    private final String STATUS_FAILURE = "0";
    private final String STATUS_BAD_REQUEST = "400";
    private final String STATUS_UNAUTHORIZED = "401";
    private final String STATUS_FORBIDDEN = "403";
    private final String STATUS_NOT_FOUND = "404";
    private final String STATUS_SERVER_ERROR = "500";
    /**
     * Used to create the billing helper and to launch the purchase flow, so it must be the
     * activity whose results are sent to the helper.
     */
    private Activity activity;
    /**
     * Assigned at the end of the constructor. The activity-result listener registered before it
     * reads this field only when a result arrives.
     */
    BillingHelper billingHelper;

    BankCreditItem creditItem;
    RalnevanWebBridge.ResultCallback callback;
    final int requestCode = 809;
    /**
     * Set to true only when a new purchase succeeds and to false after error 121. consumeListener
     * reads it to choose 200 (true) or 205 (false). On the owned-item path it is never set, so
     * that path ends with 205.
     */
    boolean purchaseSucceeded = false;

    /**
     * Listener that's called when we finish querying the items we own
     */
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result,
                Inventory inventory) {
            // Runs after startSetup's successful setup. A failed query reports 500 with the
            // message under "error". A successful query decides between sending an owned receipt
            // and starting a new purchase.
            Logger.debug(TAG, "Query inventory finished.");
            JSONObject purchaseResult = new JSONObject();
            // Did the query fail?
            if (result.isFailure()) {
                String errorMessage = "Failed to query inventory: " + result;
                Logger.error(TAG, errorMessage);
                try {
                    callback.onResult(STATUS_SERVER_ERROR, purchaseResult.put("error", errorMessage));
                } catch (JSONException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                }
                // Stops here so a failed query's inventory is never read.
                return;
            }

            Logger.debug(TAG, "Query inventory was successful.");

            // Do we have the item?
            Purchase item = inventory.getPurchase(creditItem.getSku());
            // A non-null purchase means the SKU is still owned and was not consumed. Its receipt
            // is sent to the server again instead of starting a second purchase.
            if (item == null) {
                // We do not have the item, launch the purchase flow.
                Logger.debug(TAG, "Launching purchase flow for " + creditItem.getSku());
                // The outcome arrives in purchaseListener once the activity result reaches
                // billingHelper through the listener set in the constructor.
                billingHelper.launchPurchaseFlow(activity, creditItem.getSku(), "inapp",
                        purchaseListener, "");
            } else {
                String signedReceipt;
                String randomString;
                try {
                    SecureRandom random = new SecureRandom();
                    // 128 random bits written in base 36 give a string of up to 25 characters. The
                    // same value is sent as "storvisitid" in the body and is passed to
                    // newClientFactory, which ties this request to that string.
                    randomString = new BigInteger(128, random).toString(36);

                    // The receipt is serialized to a string and stored as a string inside the
                    // request body, not as a nested object. For example, receipt becomes
                    // "{\"data\":...,\"signature\":...}".
                    JSONObject signedReceiptObj = new JSONObject();
                    signedReceiptObj.put("data", item.getData());
                    signedReceiptObj.put("signature", item.getSignature());
                    signedReceipt = signedReceiptObj.toString();

                    JSONObject paymentObj = new JSONObject();
                    paymentObj.put("sku", creditItem.getSku());
                    // Quantity is fixed at 1, because one purchase credits one item.
                    paymentObj.put("quantity", 1);

                    JSONObject provisionObj = new JSONObject();
                    // For example, sku "coins_100", value "100" and currency "USD" give the
                    // comment "coins_100 - 100 USD".
                    provisionObj.put("comment", creditItem.getSku() + " - "
                            + creditItem.getValue() + " " + creditItem.getCurrency());
                    provisionObj.put("item", paymentObj);
                    provisionObj.put("receipt", signedReceipt);
                    provisionObj.put("os", "Android");
                    provisionObj.put("storvisitid", randomString);
                    provisionObj.put("retry", 0);

                    // Any checked exception from building the body, the client or the credentials
                    // goes to the catch blocks at the end of this try. Those blocks report it
                    // through callback.onError, and no request is sent.
                    JsonRequestBody bodyData = new JsonRequestBody(provisionObj.toString());
                    NetworkClient client = RalnevanImpl.getInstance()
                            .newClientFactory(randomString).createClient(2);
                    // Basic authentication uses the app id as user name and the app key as
                    // password.
                    client.setCredentials(CredentialsFactory.createBasicAuth(
                            RalnevanImpl.getInstance().getAppConfig().getAppId(), RalnevanImpl.getInstance()
                                    .getAppKey()));

                    HttpRequest request = new HttpRequest();
                    request.setMethod("POST");
                    request.setPath("bank/credit");
                    request.setBody(bodyData);

                    // The response arrives later in this handler, so nothing after send depends on
                    // the server's answer.
                    client.send(request, new RalnevanJsonHttpResponseHandler(client, request) {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            Logger.debug("RalnevanJsonHttpResponseHandler", "sendReceipt onSuccess " + obj.toString());
                            JSONObject purchaseResult = new JSONObject();
                            try {
                                // getBoolean and getInt throw JSONException when the key is
                                // missing or of the wrong type. That exception lands in the catch
                                // below and is reported through onError.
                                if (obj.getBoolean("success")) {
                                    // Tells in-app observers that the balance changed before the
                                    // system notification is shown and the purchase consumed.
                                    NotificationCenter.__private.getInstance()
                                            .postNotification(Notification.__private.create("BalanceUpdate"));
                                    
                                    Context context = RalnevanImpl.getInstance()
                                            .getApplicationContext();

                                    NotificationManager notificationManager = (NotificationManager) context
                                            .getSystemService(Context.NOTIFICATION_SERVICE);

                                    // Resources are looked up by name at runtime, so renaming
                                    // these resources breaks the lookups.
                                    int iconId = RalnevanResource.getDrawableId("ralnevan_bank_coin");
                                    CharSequence tickerText = context.getString(
                                            RalnevanResource.getStringId("ralnevan_bank_notif_ticker"));
                                    long when = System.currentTimeMillis();

                                    android.app.Notification notification = new android.app.Notification(
                                            iconId, tickerText, when);
                                    CharSequence contentTitle = context
                                            .getString(RalnevanResource
                                                    .getStringId("ralnevan_bank_notif_title"));
                                    // The credit value is appended directly to the message string
                                    // with no separator. For example, a message "Credits added: "
                                    // and value "100" give "Credits added: 100".
                                    CharSequence contentText = context
                                            .getString(RalnevanResource
                                                    .getStringId("ralnevan_bank_notif_message"))
                                            + creditItem.getValue();

                                    // Tapping the notification opens the app's launch activity
                                    // through this PendingIntent.
                                    Intent ni = context.getPackageManager()
                                            .getLaunchIntentForPackage(
                                                    context.getPackageName());
                                    PendingIntent contentIntent = PendingIntent.getActivity(
                                            context, 0, ni, 0);

                                    // Auto-cancel removes the notification once it is tapped.
                                    notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

                                    notification.setLatestEventInfo(context, contentTitle,
                                            contentText, contentIntent);

                                    // The notification id is read from a string resource and
                                    // parsed, so that resource must hold a decimal integer. A
                                    // fixed id means a later completion notice replaces an earlier
                                    // one.
                                    int ralnevan_notification_id_purchase_complete_val = Integer.parseInt(context.getString((RalnevanResource
                                            .getStringId("ralnevan_notification_id_purchase_complete"))));
                                    notificationManager.notify(
                                            ralnevan_notification_id_purchase_complete_val,
                                            notification);
                                    // Consuming removes the purchase from inventory so it is not
                                    // sent again. consumeListener then reports the final status.
                                    billingHelper.consume(item, consumeListener);

                                } else {
                                    // Error 121 is handled like a credited receipt: the item is
                                    // consumed and the caller gets 205. Any other code reports 400
                                    // without consuming, so the purchase stays in inventory.
                                    int error = obj.getInt("error");
                                    if (error == 121) {
                                        billingHelper.consume(item,
                                                consumeListener);

                                        // Clearing the flag makes consumeListener report 205
                                        // rather than 200.
                                        purchaseSucceeded = false;
                                    } else {

                                        callback.onResult(
                                                STATUS_BAD_REQUEST,
                                                purchaseResult.put("error",
                                                        "Receipt verification is fail."));
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.exception("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
                                callback.onError(e);
                            }
                        }

                        @Override
                        public void onFailure(com.ralnevan.global.android.lang.Error problem, JSONObject obj) {

                            // A failure carrying code 121 takes the same consume path as error 121
                            // in a success body. Any other failure reports status "0" and leaves
                            // the purchase unconsumed.
                            if (problem.getCode() == 121) {
                                billingHelper.consume(item, consumeListener);

                                purchaseSucceeded = false;
                                
                            } else {
                                try {
                                    JSONObject obj2 = new JSONObject();

                                    callback.onResult(STATUS_FAILURE,
                                            obj2.put("error", "Bank server error in receipt verification"));

                                } catch (JSONException e) {
                                    Logger.exception("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
                                    callback.onError(e);
                                }
                            }
                        }
                    });

                } catch (UnsupportedEncodingException e) {
                    // Each catch logs the exception and passes it to callback.onError; no status
                    // string is sent for these cases.
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                } catch (JSONException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                } catch (InvalidCredentialsConfigurationException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                }

            }
        }
    };
    // Called when consumption is complete
    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            // This listener is the last step of every path that consumes a purchase. Success sends
            // an empty JSON object with 200 or 205, chosen by purchaseSucceeded. Failure sends 403
            // with the error message.
            Logger.debug(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);
            JSONObject jsonResult = new JSONObject();
            if (result.isSuccess()) {
                if (purchaseSucceeded) {
                    callback.onResult(STATUS_OK, jsonResult);
                } else {
                    callback.onResult(STATUS_RESET_CONTENT, jsonResult);
                }
                // This log runs after the callback has already received the result.
                Logger.debug(TAG, "Consumption successful. Provisioning.");
            } else {
                String errorMessage = "Error while consuming: " + result;
                Logger.error(TAG, errorMessage);
                try {
                    callback.onResult(STATUS_FORBIDDEN, jsonResult.put("error", errorMessage));
                } catch (JSONException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                }
            }

            Logger.debug(TAG, "End consumption flow.");
        }
    };

    // Callback for when a purchase is finished
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // Response 1 gives 404, any other failure gives 401. A success posts the new receipt
            // exactly as the owned-item path in inventoryListener does, except that the flag is
            // set to true first.
            Logger.debug(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);
            JSONObject jsonResult = new JSONObject();
            // response 1: the user cancelled the purchase
            if (result.getResponse() == 1) {
                String errorMessage = "Purchase is canceled: " + result;
                Logger.error(TAG, errorMessage);
                try {
                    callback.onResult(STATUS_NOT_FOUND, jsonResult.put("error", errorMessage));
                } catch (JSONException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                }
            } else if (result.isFailure()) {
                String errorMessage = "Error purchasing: " + result;
                Logger.error(TAG, errorMessage);
                try {
                    callback.onResult(STATUS_UNAUTHORIZED, jsonResult.put("error", errorMessage));
                } catch (JSONException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                }
            } else {
                Logger.debug(TAG, "Purchase successful.");
                // Set before the receipt is sent, so that a later consume reports 200 unless error
                // 121 clears the flag.
                purchaseSucceeded = true;
                String signedReceipt;
                String randomString;
                try {
                    SecureRandom random = new SecureRandom();
                    // Same random visit id as the owned-item path; a new one is drawn for each
                    // request.
                    randomString = new BigInteger(128, random).toString(36);

                    JSONObject signedReceiptObj = new JSONObject();
                    signedReceiptObj.put("data", purchase.getData());
                    signedReceiptObj.put("signature", purchase.getSignature());
                    signedReceipt = signedReceiptObj.toString();

                    JSONObject paymentObj = new JSONObject();
                    paymentObj.put("sku", creditItem.getSku());
                    paymentObj.put("quantity", 1);

                    JSONObject provisionObj = new JSONObject();
                    provisionObj.put("comment", creditItem.getSku() + " - " + creditItem.getValue() + " " + creditItem.getCurrency());
                    provisionObj.put("item", paymentObj);
                    provisionObj.put("receipt", signedReceipt);
                    provisionObj.put("os", "Android");
                    provisionObj.put("storvisitid", randomString);
                    provisionObj.put("retry", 0);
                    
                    JsonRequestBody bodyData = new JsonRequestBody(provisionObj.toString());
                    NetworkClient client = RalnevanImpl.getInstance()
                            .newClientFactory(randomString).createClient(2);
                    client.setCredentials(CredentialsFactory.createBasicAuth(
                            RalnevanImpl.getInstance().getAppConfig().getAppId(), RalnevanImpl.getInstance()
                                    .getAppKey()));

                    HttpRequest request = new HttpRequest();
                    request.setMethod("POST");
                    request.setPath("bank/credit");
                    request.setBody(bodyData);

                    client.send(request, new RalnevanJsonHttpResponseHandler(client, request) {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            Logger.debug("RalnevanJsonHttpResponseHandler", "sendReceipt onSuccess " + obj.toString());
                            JSONObject purchaseResult = new JSONObject();
                            try {
                                if (obj.getBoolean("success")) {
                                    NotificationCenter.__private.getInstance()
                                            .postNotification(Notification.__private.create("BalanceUpdate"));

                                    Context context = RalnevanImpl.getInstance()
                                            .getApplicationContext();
                                    
                                    NotificationManager notificationManager = (NotificationManager) context
                                            .getSystemService(Context.NOTIFICATION_SERVICE);
                                    int iconId = RalnevanResource.getDrawableId("ralnevan_bank_coin");
                                    CharSequence tickerText = context
                                            .getString(RalnevanResource
                                                    .getStringId("ralnevan_bank_notif_ticker"));
                                    long when = System.currentTimeMillis();

                                    android.app.Notification notification = new android.app.Notification(
                                            iconId, tickerText, when);
                                    CharSequence contentTitle = context
                                            .getString(RalnevanResource
                                                    .getStringId("ralnevan_bank_notif_title"));
                                    CharSequence contentText = context
                                            .getString(RalnevanResource
                                                    .getStringId("ralnevan_bank_notif_message"))
                                            + creditItem.getValue();

                                    Intent ni = context.getPackageManager()
                                            .getLaunchIntentForPackage(
                                                    context.getPackageName());
                                    PendingIntent contentIntent = PendingIntent
                                            .getActivity(context, 0, ni, 0);

                                    notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

                                    notification.setLatestEventInfo(context, contentTitle,
                                            contentText, contentIntent);

                                    int ralnevan_notification_id_purchase_complete_val = Integer.parseInt(context.getString((RalnevanResource
                                            .getStringId("ralnevan_notification_id_purchase_complete"))));
                                    notificationManager.notify(
                                            ralnevan_notification_id_purchase_complete_val,
                                            notification);

                                    // Consumes the purchase just made, so a later flow for the
                                    // same SKU launches a new purchase instead of finding this one
                                    // owned.
                                    billingHelper.consume(purchase, consumeListener);
                                } else {
                                    int error = obj.getInt("error");
                                    // Same rule as the owned-item path: 121 consumes and ends with
                                    // 205, and any other code reports 400 and leaves the purchase
                                    // owned.
                                    if (error == 121) {
                                        billingHelper.consume(purchase,
                                                consumeListener);

                                        purchaseSucceeded = false;
                                    } else {

                                        callback.onResult(
                                                STATUS_BAD_REQUEST,
                                                purchaseResult.put("error",
                                                        "Receipt verification is fail."));
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.exception("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
                                callback.onError(e);
                            }
                        }

                        @Override
                        public void onFailure(com.ralnevan.global.android.lang.Error problem, JSONObject obj) {

                            if (problem.getCode() == 121) {
                                // Consumes the new purchase even though the request failed; the
                                // flag cleared below turns the final status into 205.
                                billingHelper.consume(purchase, consumeListener);
                                
                                purchaseSucceeded = false;
                                
                            } else {
                                try {
                                    JSONObject obj2 = new JSONObject();

                                    // Status "0" signals that the bank server call itself failed,
                                    // as opposed to a receipt it refused (400).
                                    callback.onResult(STATUS_FAILURE,
                                            obj2.put("error", "Bank server error in receipt verification"));

                                } catch (JSONException e) {
                                    Logger.exception("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
                                    callback.onError(e);
                                }
                            }
                        }
                    });

                } catch (UnsupportedEncodingException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                } catch (JSONException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                } catch (InvalidCredentialsConfigurationException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                    callback.onError(e);
                }
            }
        }
    };

    /**
     * Reads the keys sku, price, value and currency from params; a missing key leaves that field
     * null. No billing work starts here.
     */
    BankPurchaseFlow(Activity activity, HashMap<String,String> params, RalnevanWebBridge.ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
        creditItem = new BankCreditItem();
        creditItem.setSku(params.get("sku"));
        creditItem.setPrice(params.get("price"));
        creditItem.setValue(params.get("value"));
        creditItem.setCurrency(params.get("currency"));

        // Sends every activity result to billingHelper without checking the request code, so the
        // purchase flow's result reaches purchaseListener.
        RalnevanWebManager.setResultListener(new RalnevanWebManager.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                billingHelper.handleActivityResult(requestCode, resultCode, data);
            }
        });

        Logger.debug(TAG, "Creating IAB helper.");
        // Creating the helper does not connect billing; startSetup must be called before any query
        // or purchase.
        billingHelper = new BillingHelper(activity);
    }
    
    /*
     * Sets up in-app billing, then queries the inventory.
     */
    final void startSetup() {
        // Setup runs asynchronously. A failure reports 500 and stops; a success continues in
        // inventoryListener.
        Log.d(TAG, "Starting setup.");

        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {

                Log.d(TAG, "Setup finished.");
                JSONObject purchaseResult = new JSONObject();

                if (!result.isSuccess()) {
                    String errorMessage = "Problem setting up in-app billing: " + result;
                    Logger.error(TAG, errorMessage);
                    try {
                        callback.onResult(STATUS_SERVER_ERROR, purchaseResult.put("error", errorMessage));
                    } catch (JSONException e) {
                        Logger.exception(TAG, e.getMessage(), e);
                        callback.onError(e);
                    }
                    return;
                }

                Logger.debug(TAG, "Setup successful. Querying inventory.");
                // The query result arrives in inventoryListener, which sends an owned receipt or
                // starts a purchase.
                billingHelper.queryInventory(inventoryListener);
            }
        });
    }

}
