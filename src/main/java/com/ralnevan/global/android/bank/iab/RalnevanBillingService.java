/*
 * Adapts the billing service base to this library: it picks the market connection factory and
 * nonce provider, logs request outcomes, passes purchase-state updates to PurchaseStateReceiver,
 * and acknowledges processed orders. A static default factory is obtained once when the class
 * loads and can be replaced through its setter; it is used whenever a constructor receives no
 * factory. Acknowledgement parses the signed data with PurchaseVerifier, reports analytics per
 * purchase and gathers notification ids, then confirms them all in one ConfirmNotifications call.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Intent;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@PublicAPI
public class RalnevanBillingService extends BillingService implements BillingListener {
    /**
     * Static and shared by all instances; a new value affects only services constructed
     * afterwards, since the constructors hand the factory to the superclass at that time.
     */
    private static IMarketBillingServiceFactory defaultServiceFactory = Ralnevan.__private.getMarketBillingServiceFactory();

    public static IMarketBillingServiceFactory getDefaultServiceFactory() {
        return defaultServiceFactory;
    }
    
    public static void setDefaultServiceFactory(IMarketBillingServiceFactory newDefaultServiceFactory) {
        defaultServiceFactory = newDefaultServiceFactory;
        Logger.debug("RalnevanBillingService", "Setting defaultServiceFactory to " + newDefaultServiceFactory);
    }
    
    public RalnevanBillingService(IMarketBillingServiceFactory serviceFactory, NonceProvider purchaseVerifierImpl) {
        // A null factory falls back to the current default; the nonce provider is passed on as
        // given.
        super(((serviceFactory == null) ? defaultServiceFactory : serviceFactory),
              purchaseVerifierImpl);
        Logger.debug("RalnevanBillingService", "Constructed with serviceFactory " + serviceFactory + " and defaultServiceFactory " + defaultServiceFactory);
    }
    
    public RalnevanBillingService() {
        super (defaultServiceFactory, Ralnevan.__private.getNonceProvider());
    }

    @Override
    protected void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        Logger.debug("RalnevanBillingService", "checkResponseCode " + requestId + ": " + responseCode);

        // Fetched before the superclass call; the outcome logging below runs only when this lookup
        // found a request.
        final Request request = getSentRequest(requestId);

        super.checkResponseCode(requestId, responseCode);

        if (request == null) {
            Logger.debug("RalnevanBillingService", "no request ");
            return;
        }
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            Logger.debug("RalnevanBillingService", "RESULT_OK ");
        } else {
            String res = "failed:" + responseCode.toString();
            // A user cancellation logs as "cancelled"; any other non-OK code logs as "failed:"
            // followed by the code's toString.
            if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                res = "cancelled";
            }
            Logger.debug("RalnevanBillingService","err: " +  res);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.info("RalnevanBillingService", "Received start id " + startId + ": " + intent);
        // A null intent stops the service and never reaches the superclass.
        if (intent == null) {
            Logger.warn("RalnevanBillingService", "Stopping self service as null intent was received.");
            stopSelf();
            return;
        }

        super.onStart(intent, startId);
    }

    @Override
    protected void purchaseStateChanged(int startId, String signedData, String signature) {
        Logger.info("RalnevanBillingService", "purchaseStateChanged called back with data: " + signedData);

        // Only the signed data and signature are forwarded; startId is not passed on.
        PurchaseStateReceiver.onPurchaseStateChanged(signedData, signature);
    }

    @Override
    public void sendOrderProcessedAck(String signedData, final boolean sendMobaIabAckValidEvents, final IBankAnalyticsManager launchAnalyticsManager, final boolean isRetry) {
        Logger.debug("RalnevanBillingService", "send IAB ACK");
        final List<String> notifyIds = new LinkedList<String>();
        final boolean verifiedAtLeastOnePurchase =
                PurchaseVerifier.verifyPurchases(signedData, new PurchaseVerifier.PurchaseCallback() {
                    @Override
                    public final void onPurchaseVerified(PurchaseVerifier.PurchaseData purchaseData,
                                                         String moID,
                                                         BankCreditItem creditItem) {
                        // moID is the developer id decoded from the purchase's payload; together
                        // with isRetry it selects the analytics manager.
                        final IBankAnalyticsManager analyticsManager = BankAnalytics.getInstance().getManager(moID, isRetry);
                        if (sendMobaIabAckValidEvents) {
                            // The purchase time is read as milliseconds, as Date(long) expects.
                            analyticsManager.reportMobaIabAckValid(purchaseData.orderId, new Date(purchaseData.purchaseTime));
                        }

                        // Adds null when the order carried no notificationId.
                        notifyIds.add(purchaseData.notificationId);
                    }
        });
        // Covers both unparseable data and a response with no orders; confirmation still runs
        // below with an empty id array.
        if (!verifiedAtLeastOnePurchase) {
            Logger.verbose("RalnevanBillingService", "purchase is null");
            launchAnalyticsManager.reportMobaNilReceipt2("purchase is null");
        }
        String[] notifyIdArray = notifyIds.toArray(new String[notifyIds.size()]);
        Logger.debug("BillingService", "confirm notification");
        // Its run method is called directly here rather than scheduled.
        new ConfirmNotifications(launchAnalyticsManager,
                notifyIdArray, signedData).run();
    }

}
