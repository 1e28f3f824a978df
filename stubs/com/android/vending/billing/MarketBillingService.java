/*
 * Stand-in for the store app's older in-app billing service (Google Play's MarketBillingService,
 * bound with the action com.android.vending.billing.MarketBillingService.BIND, API version 1). It
 * answers unpaid: billing is supported, but every purchase request ends as cancelled by the user
 * (a RESPONSE_CODE broadcast with RESULT_USER_CANCELED), unless a test's own call to
 * setPurchase(sku) says the user pays for that sku. That one purchase then succeeds: RESPONSE_CODE
 * RESULT_OK and an IN_APP_NOTIFY broadcast with a notification id; GET_PURCHASE_INFORMATION for that
 * id broadcasts PURCHASE_STATE_CHANGED with the signed order list (the signature is the Base64
 * SHA-256 of the data, for the stand-in bank server to check), until CONFIRM_NOTIFICATIONS removes
 * it. Broadcasts go to the requesting package, as the store sends them.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;

    private static String paidSku;
    private static long nextRequestId = 1;
    // notification id -> order, until confirmed
    private static final LinkedHashMap<String, JSONObject> notifications = new LinkedHashMap<String, JSONObject>();

    /** The test's call: the next purchase request of this sku is paid. */
    public static synchronized void setPurchase(String sku) {
        paidSku = sku;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IMarketBillingService.Stub() {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                try {
                    return answer(request);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private Bundle answer(Bundle request) throws JSONException {
        synchronized (MarketBillingService.class) {
            String method = request.getString("BILLING_REQUEST");
            String packageName = request.getString("PACKAGE_NAME");
            Bundle response = new Bundle();
            if ("CHECK_BILLING_SUPPORTED".equals(method)) {
                response.putInt("RESPONSE_CODE", RESULT_OK);
                return response;
            }
            long requestId = nextRequestId++;
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putLong("REQUEST_ID", requestId);
            if ("REQUEST_PURCHASE".equals(method)) {
                String sku = request.getString("ITEM_ID");
                Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku);
                response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
                // Unlike the store, the outcome is broadcast at once, without the purchase screen
                // being shown; PURCHASE_INTENT is handed back but nothing waits for it.
                if (sku.equals(paidSku)) {
                    paidSku = null;
                    String notificationId = UUID.randomUUID().toString();
                    notifications.put(notificationId, new JSONObject().put("notificationId", notificationId)
                            .put("orderId", "STANDIN-" + notificationId).put("packageName", packageName)
                            .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                            .put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
                    responseCode(packageName, requestId, RESULT_OK);
                    sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
                            .putExtra("notification_id", notificationId));
                } else {
                    responseCode(packageName, requestId, RESULT_USER_CANCELED);
                }
            } else if ("GET_PURCHASE_INFORMATION".equals(method) || "RESTORE_TRANSACTIONS".equals(method)) {
                String[] ids = request.getStringArray("NOTIFY_IDS");
                JSONArray orders = new JSONArray();
                // With no ids, as RESTORE_TRANSACTIONS sends, only unconfirmed orders come back,
                // where the store restores every owned purchase, confirmed or not.
                for (String id : ids == null ? notifications.keySet().toArray(new String[0]) : ids) {
                    if (notifications.containsKey(id)) {
                        orders.put(notifications.get(id));
                    }
                }
                if (orders.length() == 0 && ids != null) {
                    // nothing the store knows of under these ids
                    responseCode(packageName, requestId, RESULT_ERROR);
                    return response;
                }
                String data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
                sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                        .putExtra("inapp_signed_data", data).putExtra("inapp_signature", InAppBillingService.sign(data)));
                responseCode(packageName, requestId, RESULT_OK);
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    notifications.remove(id);
                }
                responseCode(packageName, requestId, RESULT_OK);
            } else {
                response = new Bundle();
                response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            }
            return response;
        }
    }

    private void responseCode(String packageName, long requestId, int code) {
        sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", code));
    }
}
