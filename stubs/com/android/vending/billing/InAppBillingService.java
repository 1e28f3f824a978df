/*
 * Stand-in for the store app's in-app billing service (Google Play's service bound with the action
 * com.android.vending.billing.InAppBillingService.BIND). It answers unpaid: nothing is owned and a
 * buy ends as cancelled by the user (response 1), unless a test's own call to setPurchase(sku) says
 * the user pays for that sku. That one buy then gets its own buy screen (BuyScreen, whose intent's
 * extras are the screen's answer: RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE). Its
 * Buy button ends it with the purchase record, which is owned (getPurchases) from then until
 * consumed with its purchaseToken; backing out of it leaves nothing owned. The signature is the
 * Base64 SHA-256 of the data, for the stand-in bank server to check.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    private static String paidSku;
    // purchaseToken -> {sku, data, signature}: of buy screens shown, and of purchases owned
    private static final LinkedHashMap<String, String[]> shown = new LinkedHashMap<String, String[]>();
    private static final LinkedHashMap<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** The test's call: the next buy of this sku is paid. */
    public static synchronized void setPurchase(String sku) {
        paidSku = sku;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle bundle = new Bundle();
                synchronized (InAppBillingService.class) {
                    if (!sku.equals(paidSku)) {
                        // Google Play answers 0 with a buy intent here; a cancel only comes later,
                        // from its screen.
                        bundle.putInt("RESPONSE_CODE", 1);
                        return bundle;
                    }
                    paidSku = null;
                    String token = UUID.randomUUID().toString();
                    String data;
                    try {
                        data = new JSONObject().put("orderId", "GPA.STANDIN-" + token)
                                .put("packageName", packageName).put("productId", sku)
                                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                                .put("developerPayload", developerPayload).put("purchaseToken", token)
                                .toString();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    String signature = sign(data);
                    shown.put(token, new String[] {sku, data, signature});
                    Intent screen = new Intent(InAppBillingService.this, BuyScreen.class)
                            .setData(Uri.fromParts("purchase", token, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("RESPONSE_CODE", 0)
                            .putExtra("INAPP_PURCHASE_DATA", data)
                            .putExtra("INAPP_DATA_SIGNATURE", signature);
                    bundle.putInt("RESPONSE_CODE", 0);
                    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0,
                            screen, PendingIntent.FLAG_IMMUTABLE));
                }
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Type and continuation token are ignored. All owned records come in one page with
                // no INAPP_CONTINUATION_TOKEN, unlike Google Play.
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                synchronized (InAppBillingService.class) {
                    for (String[] record : owned.values()) {
                        skus.add(record[0]);
                        data.add(record[1]);
                        signatures.add(record[2]);
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (InAppBillingService.class) {
                    return owned.remove(purchaseToken) != null ? 0 : 8;
                }
            }
        };
    }

    /** The store's buy screen of one purchase. */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            Button buy = new Button(this);
            buy.setText("Buy");
            buy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    synchronized (InAppBillingService.class) {
                        String token = getIntent().getData().getSchemeSpecificPart();
                        owned.put(token, shown.remove(token));
                    }
                    setResult(RESULT_OK, new Intent().putExtras(getIntent()));
                    finish();
                }
            });
            setContentView(buy);
        }
    }

    static String sign(String data) {
        try {
            // Google Play gives an RSA signature under the app's key, not a digest.
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
