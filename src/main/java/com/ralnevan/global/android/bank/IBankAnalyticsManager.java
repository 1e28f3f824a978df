/*
 * Declares the events that one store visit reports, one method per event, plus the visit's id and
 * replay flag. Because the interface is Serializable, an implementation's fields must be
 * serializable too for it to travel in intents. In the code here, the bank requests read only the
 * visit id, and the purchase observers report buy-page show failures.
 */
package com.ralnevan.global.android.bank;

import java.io.Serializable;
import java.util.Date;

/**
 * Reports the bank's events of one store visit (its id goes with every event and into the store's
 * developer payload). Serializable, so it travels in intents to the bank screens.
 */
public interface IBankAnalyticsManager extends Serializable {

    /**
     * TransactionService.send reads this to build its signed client for each bank request; when
     * the analytics manager passed to send is null, the client is built with a null visit id
     * instead.
     */
    public String getStorVisitId();

    /** Whether the visit's purchases are replayed (retried) ones. */
    public boolean isReplay();

    public void reportBankNeedMobaDlgShow();

    public void reportContinueTransactionCancel(String transactionId, String itemId);

    public void reportContinueTransactionFail(String transactionId, String itemId, String reason);

    public void reportMobaIapIntentOk(String vendor, String itemId, String currency, String price);

    public void reportMobaIapIntentCncl(String vendor, String itemId, String currency, String price);

    public void reportIapCheckBlg();

    public void reportIapConfReq(long requestId);

    public void reportIapFail(BankCreditItem item);

    public void reportIapIntentOk(BankCreditItem item);

    public void reportIapIntentCncl(BankCreditItem item);

    /**
     * The reason is free text: PurchaseObserverBase sends "CANCELED: " plus the exception message
     * when the buy page's pending intent is cancelled, and PurchaseStateReceiver sends "no
     * purchase observer" when no observer is registered.
     */
    public void reportIapIntentShowFail(String reason);

    public void reportIapNotify(String notifyId);

    public void reportIapNotifyBlgSvc(String notifyId);

    public void reportIapPurchInfo(long requestId);

    public void reportIapPurchState(String orderId, String purchaseState, String developerPayload);

    public void reportIapPurchStateBlgSvc(String signedData);

    public void reportIapReqPurch(String productId);

    public void reportIapReqPurchGooglFail(String reason);

    public void reportIapReqPurchGooglOk(long requestId);

    public void reportIapRespCode(long requestId, int responseCode);

    public void reportIapRespCodeBlgSvc();

    public void reportIapRestoreTrans(long requestId);

    public void reportMobaCreditFailed(String reason);

    public void reportMobaForwardedTxn();

    public void reportMobaForwardedTxn2();

    public void reportMobaForwardedTxnOk();

    public void reportMobaIabAckInvalid(String orderId, Date purchaseTime);

    public void reportMobaIabAckValid(String orderId, Date purchaseTime);

    public void reportMobaIap2Failed(String reason);

    public void reportMobaIap2Ok();

    public void reportMobaNilReceipt2(String reason);

    public void reportMobaNilReceipt3(String reason);

    public void reportMobaReceivedTxn();

    public void reportMobaRetryTxn2();
}
