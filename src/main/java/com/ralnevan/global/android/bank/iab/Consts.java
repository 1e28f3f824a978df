package com.ralnevan.global.android.bank.iab;

import com.ralnevan.annotations.proguard.PrivateAPI;

/**
 * Action names, extra names and bundle keys must match what Google Play sends and expects exactly.
 */
@PrivateAPI
public class Consts {
	
    /**
     * The action used to bind to the Market billing service.
     */
    public static final String BIND_ACTION =
        "com.android.vending.billing.MarketBillingService.BIND";
	
     // Intent actions that we send from the BillingReceiver to the
     // BillingService.  Defined by this application.
     
     /**
      * The action to call when a confirmation request is made. 
      */
    public static final String ACTION_CONFIRM_NOTIFICATION =
        "com.ralnevan.android.iab.CONFIRM_NOTIFICATION";

     /**
      * The action to call when a request for information on a purchase is made.
      */
    public static final String ACTION_GET_PURCHASE_INFORMATION =
        "com.ralnevan.android.iab.GET_PURCHASE_INFORMATION";

     /**
      * The action to call when a "restore transactions" request is made.
      */
    public static final String ACTION_RESTORE_TRANSACTIONS =
        "com.ralnevan.android.iab.RESTORE_TRANSACTIONS";

    // Intent actions that we receive in the BillingReceiver from Google Play.
    // These are defined by Google Play.

    /**
     * The asynchronous intent sent from the Google Play application to signal that
     * data is available for transactions.
     * 
	 * @see  Consts#ACTION_PURCHASE_STATE_CHANGED
     */
    public static final String ACTION_IN_APP_NOTIFY =
        "com.android.vending.billing.IN_APP_NOTIFY";

    /**
     * The action sent from Google Play to signal that the response
     * code associated with a certain request is available.
     */
    public static final String ACTION_RESPONSE_CODE =
        "com.android.vending.billing.RESPONSE_CODE";

    /**
     * The action sent from Google Play when the state of purchases changed
     * (purchases, cancellations, refunds).
     *
     * <ul>
     * <li>Extra "inapp_signed_data": the purchase data as a JSON string (a.k.a. "signedData")</li>
     * <li>Extra "inapp_signature": the signature of the purchase data (a.k.a. "signature")</li>
     * </ul>
     */
    public static final String ACTION_PURCHASE_STATE_CHANGED =
        "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    // These are the names of the extras that are set in the intents that we
    // send from the BillingReceiver to the BillingService (these intents are
    // sent by the BillingReceiver in response to intents that it receives from
    // Google Play.
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    /**
     * Holds the purchase data as a JSON string.
     */
    public static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
    /**
     * Holds the signature of the signed data.
     */
    public static final String EXTRA_SIGNATURE = "inapp_signature";
    /**
     * Long value; read with -1 as the default when absent.
     */
    public static final String EXTRA_REQUEST_ID = "request_id";
    /**
     * Int value holding a ResponseCode ordinal.
     */
    public static final String EXTRA_RESPONSE_CODE = "response_code";

    // These are the keys in the bundles that we send to the MarketBillingService
    // (or that Google Play sends to us in response)
    public static final String KEY_BILLING_REQUEST = "BILLING_REQUEST";
    /**
     * Requests in this code always put 1 here.
     */
    public static final String KEY_API_VERSION = "API_VERSION";
    public static final String KEY_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String KEY_ITEM_ID = "ITEM_ID";
    public static final String KEY_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    /**
     * String array; one id per notification.
     */
    public static final String KEY_NOTIFY_IDS = "NOTIFY_IDS";
    /**
     * Long nonce sent with restore and purchase-information requests.
     */
    public static final String KEY_NONCE = "NONCE";
    public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * PendingIntent that opens the Google Play purchase screen.
     */
    public static final String KEY_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String KEY_REQUEST_ID = "REQUEST_ID";

    /**
     * Response codes returned by Google Play for billing requests.
     */
    public enum ResponseCode {
    	/** The request succeded. */
        RESULT_OK,
        
        /** The transaction failed because the user canceled it. */
        RESULT_USER_CANCELED,
        /** The service is not available. */
        RESULT_SERVICE_UNAVAILABLE,
        /** The user does not have access to Billing. */
        RESULT_BILLING_UNAVAILABLE,
        /** The user does not have access to Billing for a particular product. */
        RESULT_ITEM_UNAVAILABLE,
        /** The developer has done something wrong in the request to purchase
         * the product. */
        RESULT_DEVELOPER_ERROR,
        /** There was an error when attempting to perform the transaction. */
        RESULT_ERROR;

        // Converts from an ordinal value to the ResponseCode; unknown values map to RESULT_ERROR
        public static ResponseCode valueOf(int index) {
            // Codes are matched by ordinal, so the order of the constants must not change.
            ResponseCode[] values = ResponseCode.values();
            // Out of range codes, including -1, become RESULT_ERROR instead of throwing.
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /**
     * The possible states of a purchase.
     */
    public enum PurchaseState {
    	/** The purchase went through. */
        PURCHASED,
        /**
         * The purchase was cancelled.
         */
        CANCELED,
        /**
         * The purchase was refunded to the user.
         */
        REFUNDED;

        /** Converts from an ordinal value to the PurchaseState; unknown values map to CANCELED */
        public static PurchaseState valueOf(int index) {
            // States are matched by ordinal, so the order PURCHASED, CANCELED, REFUNDED must stay
            // fixed.
            PurchaseState[] values = PurchaseState.values();
            // An unknown state counts as CANCELED, never as PURCHASED.
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }


    
    
    /** The request id used when no request id is known. */ 
    public static long UNKNOWN_REQUEST_ID = -1L;

    
    public static final String KEY_ANALYTICS = "analytics";
    public static final String KEY_STORVISIT_ID = "storvisitid";
	public static final boolean ENABLE_ANALYTICS = true;
}
