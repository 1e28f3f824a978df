package com.ralnevan.global.android.bank.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.PayloadTranscoder;
import com.ralnevan.global.android.social.util.InvalidParameterException;

import java.util.ArrayList;

/**
 * Entry point for Google Play billing broadcasts; each action is turned into an explicit Intent
 * for RalnevanBillingService.
 */
@PublicAPI
public class BillingReceiver extends BroadcastReceiver {
	/**
	 * Receives the billing broadcasts from Google Play, reports them to analytics and
	 * forwards them to {@link RalnevanBillingService}.
	 *
	 * @param context The {@code Context} used to start {@code RalnevanBillingService}.
	 * @param intent An {@code Intent} with one of the following Actions:
     *  <ul>
     *     <li>{@link Consts#ACTION_PURCHASE_STATE_CHANGED}</li>
     *     <li>{@link Consts#ACTION_IN_APP_NOTIFY}</li>
     *     <li>{@link Consts#ACTION_RESPONSE_CODE}</li>
     *  </ul>
	 */
    @Override
    public void onReceive(Context context, Intent intent) {
		Logger.debug("BillingReceiver", "onReceive started.");

    	// Make sure Ralnevan is inititialized.
        if ( !com.ralnevan.global.android.Ralnevan.isInitialized() ) {
            // A broadcast can arrive while the app is not running, so Ralnevan may need to be set up
            // from saved preferences first; on failure the broadcast is still handled.
            try {
                Ralnevan.__private.initializeFromSharedPreferences( context );
            } catch (InvalidParameterException e) {
                Logger.warn("BillingReceiver", "Couldn't initialize Ralnevan from shared preferences", e);
            } catch (IEventReporter.EventReportException e) {
                Logger.warn("BillingReceiver", "Couldn't initialize Ralnevan from shared preferences", e);
            }
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null){
        	// Every extra is logged at debug level, including the signed purchase data.
        	for (String key : extras.keySet()) {
                Logger.debug("BillingReceiver", action + " Extra[" + key + "] = " + extras.get(key));
            }
        }

    	/*
         * The state of purchases changed: the extras "inapp_signed_data" and "inapp_signature"
         * are passed on to the billing service and the purchase states are reported.
         */
        if ( Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action) ) {
    		Logger.debug("BillingReceiver", "ACTION_PURCHASE_STATE_CHANGED.");
            String signedData = intent.getStringExtra(Consts.EXTRA_SIGNED_DATA);
            String signature = intent.getStringExtra(Consts.EXTRA_SIGNATURE);
    		Logger.debug("BillingReceiver", "purchaseStateChanged: " + signedData);
    		Intent iapIntent = new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED);
            iapIntent.setClass( context, RalnevanBillingService.class);
            iapIntent.putExtra(Consts.EXTRA_SIGNED_DATA, signedData);
            iapIntent.putExtra(Consts.EXTRA_SIGNATURE, signature);
    		// Purchase states are reported before the service is started, so analytics see them
    		// even if the service fails later.
    		reportPurchaseStates(signedData);
            context.startService(iapIntent);
        }

    	/*
         * Google Play has information about purchases: the billing service is asked to get
         * the purchase information for the "notification_id" extra.
         */
        else if ( Consts.ACTION_IN_APP_NOTIFY.equals(action) ) {
            String notifyId = intent.getStringExtra(Consts.EXTRA_NOTIFICATION_ID);
            // Without a notification id there is nothing to ask Google Play about, so the
            // broadcast is dropped.
            if (notifyId == null || notifyId.length() == 0) {
            	Logger.warn("BillingReceiver", "onReceive IN_APP_NOTIFY, but notification_id is blank.");
            	return;
            }
            Logger.info("BillingReceiver", "notifyId: " + notifyId);
    		Logger.debug("BillingReceiver", "notify: " + notifyId);
    		Intent inAppIntent = new Intent( Consts.ACTION_GET_PURCHASE_INFORMATION );
    		inAppIntent.setClass( context, RalnevanBillingService.class);
    		inAppIntent.putExtra(Consts.EXTRA_NOTIFICATION_ID, notifyId);
            BankAnalytics.getInstance().getCurrentManager(true, false).reportIapNotify(notifyId);
    		context.startService(inAppIntent);
        }

    	/*
         * Google Play answered a request: the "request_id" and "response_code" extras are
         * passed on to the billing service.
         */
        else if ( Consts.ACTION_RESPONSE_CODE.equals(action) ) {
    		Logger.debug("BillingReceiver", "ACTION_RESPONSE_CODE.");
            // -1 marks a missing request id; the service then finds no sent request for it.
            long request_id = intent.getLongExtra(Consts.EXTRA_REQUEST_ID, Consts.UNKNOWN_REQUEST_ID);
    		// A missing response code is treated as RESULT_ERROR.
    		int returnCode = intent.getIntExtra(Consts.EXTRA_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
    		Logger.debug("BillingReceiver", "checkResponseCode: " + request_id);
    		Intent marketIntent = new Intent(Consts.ACTION_RESPONSE_CODE);
    		marketIntent.setClass( context, RalnevanBillingService.class);
    		marketIntent.putExtra(Consts.EXTRA_REQUEST_ID, request_id);
    		marketIntent.putExtra(Consts.EXTRA_RESPONSE_CODE, returnCode);
            BankAnalytics.getInstance().getCurrentManager(true, false).reportIapRespCode(request_id, returnCode);
    		context.startService(marketIntent);
        }
    	else {
    		Logger.warn("BillingReceiver", "unexpected action: " + action);
    	}
    }
    
    /**
     * Null or empty signed data reports nothing; parsePurchases may also return null, which
     * reports nothing.
     */
    private static void reportPurchaseStates(String signedData){
    	if (signedData != null && signedData.length() != 0) {
    		PurchaseVerifier verifier = new PurchaseVerifier();
    		ArrayList<PurchaseVerifier.PurchaseData> purchases = verifier.parsePurchases(signedData);
    		if (purchases != null){
    			for (PurchaseVerifier.PurchaseData purchase : purchases) {
    				PayloadTranscoder transcoder = new PayloadTranscoder();
    				// The analytics manager is picked by the source id carried in the first part
    				// of the decoded developer payload.
    				String sourceId = transcoder.decodePayload(purchase.developerPayload).first;
    				BankAnalytics.getInstance().getManager(sourceId, false).reportIapPurchState(purchase.orderId, purchase.state.toString(), purchase.developerPayload);
    			}
    		}
    	}
    }
}
