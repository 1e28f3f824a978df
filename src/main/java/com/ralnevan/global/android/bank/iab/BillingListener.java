package com.ralnevan.global.android.bank.iab;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * The billing service as the purchase coordinator uses it: the service calls, plus the
 * acknowledgement of processed orders to the store.
 */
public interface BillingListener extends IBillingService {

    /**
     * Confirms the notifications of the purchases in the signed data to the store.
     */
    public void sendOrderProcessedAck(String signedData, boolean sendMobaIabAckValidEvents, IBankAnalyticsManager launchAnalyticsManager, boolean isRetry);
}
