/*
 * Turns signed billing purchase data into server credit transactions and handles each outcome.
 * tryToProcess verifies the data into purchase records and asks updateState whether any record
 * still needs credit, using the shared static per-purchase state map. It then creates a credit
 * transaction. On success it acks the purchases, clears the stored receipt, marks the records
 * SUCCESS, posts notifications and refreshes the balance. An invalid-payment rejection acks with a
 * negative confirmation and clears the receipt; other failures leave the receipt stored.
 * processOrphanedReceipts replays every stored receipt through the same path as a retry.
 */
package com.ralnevan.global.android.bank;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.util.Holder;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.bank.credit.CreditTransaction;
import com.ralnevan.ww.android.bank.ui.USBankActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseProcessor implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Acknowledges all purchases in one signed data string. ack_confirmation is true after a
     * successful credit and false after an invalid-payment rejection.
     */
    public interface PurchaseAcker {
        void ackPurchases(String signedData, boolean isRetry, boolean ack_confirmation);
    }

    /**
     * Signal from processOrphanedReceipts that carries no result, so success and failure look the
     * same to the receiver.
     */
    public interface PurchaseCompletion {
        void onComplete();
    }

    /**
     * Receipts waiting for credit. tryToProcess clears an entry after a credit, after an
     * invalid-payment rejection, or when no product id is found. It leaves the entry after other
     * failures or when nothing new needs credit.
     */
    final FailedTransactionManager orphanedDataManager;
    /**
     * Processor-wide analytics, also passed to the credit transaction and the balance refresh.
     * Per-purchase events use managers looked up by payload instead.
     */
    final IBankAnalyticsManager analytics;
    final PurchaseAcker acker;

    public PurchaseProcessor(FailedTransactionManager orphanedDataManager, IBankAnalyticsManager analytics, PurchaseAcker acker) {
        super();
        this.orphanedDataManager = orphanedDataManager;
        this.analytics = analytics;
        this.acker = acker;
    }

    /**
     * Credits one signed receipt. The work ends in one of three ways: the receipt is cleared when
     * no product id is found, onRetry is signalled when nothing needs credit, or a credit
     * transaction is created whose callbacks finish the work asynchronously. The callbacks capture
     * signedData, isRetry, onComplete and validated, so these must stay final.
     */
    protected void tryToProcess(
        final String signedData,
        final String signature,
        final boolean isRetry,
        final CreditPurchaseCoordinator.PurchaseCallback onComplete) {

        try {

            JSONObject final_data_object = new JSONObject();
            final_data_object.put("data", signedData);
            final_data_object.put("signature", signature);
            // JSON text with "data" and "signature" fields, which is the receipt the credit server
            // receives.
            final String receipt_to_send = final_data_object.toString();

            Logger.info("PurchaseProcessor", "tryToProcess - process " + (isRetry ? "(retry)" : "(first time)") + receipt_to_send);

            // Product id taken from the last verified record that has a notification id. It stays
            // null if no record has one.
            final Holder<String> productId = new Holder<String>(null);
            boolean new_purchase_found = false;
            // TreeSet removes duplicate payloads and sorts them, so each payload gets one
            // nil-receipt event.
            Set<String> nil_receipt_products = new TreeSet<String>();

            final List<PurchaseVerifier.PurchaseRecord> validated = PurchaseVerifier.verifiedPurchases(signedData);

            for (PurchaseVerifier.PurchaseRecord rec : validated) {
                nil_receipt_products.add(rec.getPayload());

                PurchaseVerifier.PurchaseData vpd = rec.getPurchase();

                // A canceled purchase is reported as an IAP failure but still counts in the
                // product id and state checks below.
                if (vpd.state == Consts.PurchaseState.CANCELED) {
                    analytics.reportIapFail(rec.getCreditItem());
                }

                if (vpd.notificationId != null) {
                    productId.value = rec.getPurchase().productId;
                }

                // With a null target, updateState stores nothing. It only answers whether the
                // record is unseen, INVALID_PAYMENT or ERROR. After the first true answer, later
                // records are not asked.
                if (!new_purchase_found) {
                    new_purchase_found = updateState(vpd, null);
                }
            }

            String pid = productId.value;
            // No record had a notification id. Nil-receipt events are sent and the receipt is
            // cleared, so it is not retried.
            if (pid == null) {
                Logger.info("PurchaseProcessor", "productId is missing in the signed data");
                reportNilReceipts(nil_receipt_products, isRetry);
                orphanedDataManager.clearFailedTransaction(signedData);
            } else {
                Logger.debug("PurchaseProcessor", "PURCHASE STATE CHANGED!!!! PRODUCT ID: '" + pid + "' - RECEIPT: '" + receipt_to_send + "'");

                // Example: retrying a receipt whose records are all SUCCESS in the map gives false
                // here, so only onRetry fires.
                if (new_purchase_found) {

                    reportForwardedTransactions(validated, isRetry);

                    CreditTransaction.create("", pid, receipt_to_send, analytics, isRetry, new CreditTransaction.Listener() {
                        @Override
                        public void onSuccess(String txnID) {

                            // Success order: ack with confirmation, clear the stored receipt and
                            // notify the caller. Then mark every record SUCCESS, post its
                            // notification and refresh the balance.
                            Logger.info("PurchaseProcessor", "tryToProcess - data stored - acking");
                            acker.ackPurchases(signedData, isRetry, true);
                            Logger.info("PurchaseProcessor", "credit createTransaction successfully processed, txnId: " + txnID);
                            orphanedDataManager.clearFailedTransaction(signedData);

                            if (onComplete != null) {
                                onComplete.onSuccess();
                            }

                            // The signed data is verified again here. Marking each record SUCCESS
                            // makes later passes over the same data find nothing new.
                            List<PurchaseVerifier.PurchaseRecord> purchases = PurchaseVerifier.verifiedPurchases(signedData);

                            for (PurchaseVerifier.PurchaseRecord rec : purchases) {

                                PurchaseVerifier.PurchaseData.verifiedStates.put(rec.getPurchase(), PurchaseVerifier.VerifiedPurchaseState.SUCCESS);
                                Context context = Ralnevan.__private.getContext();
                                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                int icon = RalnevanResource.getDrawableId("ralnevan_bank_coin");
                                CharSequence tickerText = context.getString(RalnevanResource.getStringId("ralnevan_bank_notif_ticker"));
                                CharSequence contentTitle = context.getString(RalnevanResource.getStringId("ralnevan_bank_notif_title"));
                                CharSequence contentText = context.getString(RalnevanResource.getStringId("ralnevan_bank_notif_message")) + rec.getCreditItem().getValue();
                                Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
                                Intent notificationIntent = new Intent(context, USBankActivity.class);
                                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                                // FLAG_AUTO_CANCEL removes the notification when it is tapped,
                                // which opens the bank activity.
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                                notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                                // Every record posts under the same id, parsed from a string
                                // resource, so a later record's notification replaces an earlier
                                // one.
                                mNotificationManager.notify(Integer.parseInt(context.getString(RalnevanResource.getStringId("ralnevan_notification_id_purchase_complete"))),
                                    notification);
                            }

                            // The balance is refreshed once, after every record has been marked.
                            Balance.refresh(analytics);

                            for (PurchaseVerifier.PurchaseRecord r : validated) {
                                IBankAnalyticsManager purchaseAnalytics = analyticsForPurchase(r, isRetry);
                                if (isRetry) {
                                    purchaseAnalytics.reportMobaIap2Ok();
                                } else {
                                    purchaseAnalytics.reportMobaForwardedTxnOk();
                                }
                            }
                        }

                        @Override
                        public void onError(com.ralnevan.global.android.lang.Error error) {
                            // An error and a failure both reach handleFailure. A failure takes its
                            // message from "error_msg"; if that key is missing, the JSONException
                            // is only logged and no callback runs.
                            handleFailure(error.getMessage(), "error");
                        }

                        @Override
                        public void onFailure(JSONObject json) {
                            try {
                                handleFailure(json.getString("error_msg"), "failure");
                            } catch (JSONException e) {
                                Logger.error("PurchaseProcessor", "JSONError: " + e);
                            }
                        }

                        private void handleFailure(String errorMessage, String type) {

                            Logger.error("PurchaseProcessor", "credit createTransaction resulted in " + type + " : " + errorMessage
                                + " - data: " + signedData);

                            // Only this exact code, ignoring case, counts as a final rejection.
                            // Any other message reports a credit failure and keeps the stored
                            // receipt, and the records' map state is left as it was.
                            if (errorMessage.equalsIgnoreCase("bank.errors.invalid_payment")) {
                                Logger.error("PurchaseProcessor", "credit createTransaction failed with invalid_payment error : " + errorMessage);
                                handleInvalidPayment(signedData, errorMessage);
                            } else {
                                Logger.error("PurchaseProcessor", "credit createTransaction resulted in error : " + errorMessage);
                                String data = signedData;
                                for (PurchaseVerifier.PurchaseRecord r : validated) {
                                    IBankAnalyticsManager purchaseAnalytics = analyticsForPurchase(r, isRetry);
                                    if (isRetry) {
                                        purchaseAnalytics.reportMobaIap2Failed(errorMessage);
                                    } else {
                                        purchaseAnalytics.reportMobaCreditFailed(errorMessage);
                                    }
                                }
                                if (onComplete != null) {
                                    onComplete.onCreditFail();
                                }
                            }
                        }

                        // Moves each record to INVALID_PAYMENT through updateState. One negative
                        // ack covers the whole signedData, so it is sent only for the first record
                        // whose state changes. Example: an unseen record changes and triggers the
                        // ack. A record already INVALID_PAYMENT or SUCCESS does not change.
                        private void handleInvalidPayment(String signedData, String errorMessage) {
                            Logger.error("PurchaseProcessor", "credit createTransaction resulted in invalid_payment error : "
                                + errorMessage + " - data: " + signedData);

                            boolean first_ack = true;
                            for (PurchaseVerifier.PurchaseRecord r : validated) {
                                if (updateState(r.getPurchase(), PurchaseVerifier.VerifiedPurchaseState.INVALID_PAYMENT)) {
                                    if (first_ack) {
                                        acker.ackPurchases(signedData, isRetry, false);
                                        first_ack = false;
                                    }
                                }

                                // Per-record analytics are sent whenever signedData is non-empty,
                                // whether or not that record triggered the ack.
                                if (signedData != null && signedData.length() != 0) {
                                    IBankAnalyticsManager purchaseAnalytics = analyticsForPurchase(r, isRetry);
                                    purchaseAnalytics.reportMobaIabAckInvalid(r.getPurchase().orderId, new Date(r.getPurchase().purchaseTime));
                                }
                            }

                            // The receipt is cleared in every case, so an invalid payment is never
                            // retried.
                            orphanedDataManager.clearFailedTransaction(signedData);

                            if (onComplete != null) {
                                onComplete.onError();
                            }
                        }
                    });
                } else {
                    // Nothing needs credit. The stored receipt is not cleared on this path.
                    onComplete.onRetry();
                }
            }

        } catch (JSONException e) {
            // Only building the receipt JSON can throw here. The exception is logged and no
            // callback runs.
            Logger.exception("PurchaseProcessor", "process credit exception", e);
        }
    }

    /**
     * Synchronized on this processor. Rules: unseen means changed, and a non-null target is
     * stored. SUCCESS and FAIL stay unchanged. INVALID_PAYMENT changes when the target differs,
     * and null counts as different. ERROR always changes and stores a non-null target. Example:
     * INVALID_PAYMENT with an INVALID_PAYMENT target returns false.
     */
    synchronized private boolean updateState(
        PurchaseVerifier.PurchaseData vpd,
        PurchaseVerifier.VerifiedPurchaseState target_state) {

        boolean changed = false;

        PurchaseVerifier.VerifiedPurchaseState current_state = PurchaseVerifier.PurchaseData.verifiedStates.get(vpd);

        if (current_state == null) {
            changed = true;
            if (target_state != null) {
                PurchaseVerifier.PurchaseData.verifiedStates.put(vpd, target_state);
            }
        } else {
            switch (current_state) {
                case SUCCESS:
                    break;
                case FAIL:
                    break;
                case INVALID_PAYMENT:
                    if (current_state != target_state) {
                        changed = true;
                        if (target_state != null) {
                            PurchaseVerifier.PurchaseData.verifiedStates.put(vpd, target_state);
                        }
                    }
                    break;
                case ERROR:
                    changed = true;
                    if (target_state != null) {
                        PurchaseVerifier.PurchaseData.verifiedStates.put(vpd, target_state);
                    }
                    break;
                default:
                    break;
            }

            // For an existing state, a SUCCESS target overrides the switch: SUCCESS is stored and
            // true is returned.
            if (target_state == PurchaseVerifier.VerifiedPurchaseState.SUCCESS) {
                changed = true;
                PurchaseVerifier.PurchaseData.verifiedStates.put(vpd, target_state);
            }
        }

        return changed;
    }

    private static void reportForwardedTransactions(List<PurchaseVerifier.PurchaseRecord> validated, boolean isRetry) {
        for (PurchaseVerifier.PurchaseRecord r : validated) {
            IBankAnalyticsManager purchaseAnalytics = analyticsForPurchase(r, isRetry);
            if (isRetry) {
                purchaseAnalytics.reportMobaForwardedTxn2();
            } else {
                purchaseAnalytics.reportMobaForwardedTxn();
            }
        }
    }

    /**
     * An empty set gets a single empty-string entry, so at least one event is sent. This changes
     * the caller's set.
     */
    private static void reportNilReceipts(Set<String> products, boolean isRetry) {
        if (products.size() == 0) {
            products.add("");
        }
        for (String productID : products) {
            IBankAnalyticsManager productAnalytics = analyticsForProduct(productID, isRetry);
            if (isRetry) {
                productAnalytics.reportMobaNilReceipt3("productId is missing in the signed data");
            } else {
                productAnalytics.reportMobaNilReceipt2("productId is missing in the signed data");
            }
        }

    }

    /**
     * The record's payload is used as the order key for choosing its analytics manager.
     */
    private static IBankAnalyticsManager analyticsForPurchase(PurchaseVerifier.PurchaseRecord r, boolean isRetry) {
        String orderID = r.getPayload();
        return analyticsForProduct(orderID, isRetry);
    }

    /**
     * Looks up the manager in the BankAnalytics singleton, with the retry flag as part of the
     * lookup.
     */
    private static IBankAnalyticsManager analyticsForProduct(String orderID, boolean isRetry) {
        BankAnalytics bankAnalytics = BankAnalytics.getInstance();
        IBankAnalyticsManager purchaseAnalytics = bankAnalytics.getManager(orderID, isRetry);
        return purchaseAnalytics;
    }

    /**
     * Loads every stored receipt and processes each as a retry. Every outcome callback calls
     * onComplete, so it may run once per receipt. It does not run for an empty list, for a receipt
     * with no product id, or when a JSON error is logged.
     */
    public void processOrphanedReceipts(final PurchaseCompletion onComplete) {
        Logger.info("PurchaseProcessor", "retry credit check");
        ArrayList<FailedTransactionManager.StoredTransaction> data = orphanedDataManager.loadFailedTransactionList();
        Logger.info("PurchaseProcessor", "retry credit check - num items:" + data.size());

        for (final FailedTransactionManager.StoredTransaction tx : data) {
            if (!PurchaseVerifier.verifyPurchases(tx.signedData, new PurchaseVerifier.PurchaseCallback() {

                @Override
                public void onPurchaseVerified(PurchaseVerifier.PurchaseData verifiedPurchase, String server_token, BankCreditItem item) {

                    BankAnalytics bankAnalytics = BankAnalytics.getInstance();
                    IBankAnalyticsManager purchaseAnalytics = bankAnalytics.getManager(server_token, true);
                    purchaseAnalytics.reportMobaRetryTxn2();
                }
            })) {
                // If verification fails, the retry event goes to the processor-wide analytics;
                // otherwise it is reported per verified purchase inside the callback.
                analytics.reportMobaRetryTxn2();
            }
            tryToProcess(tx.signedData, tx.signature, true, new CreditPurchaseCoordinator.PurchaseCallback() {

                @Override
                public void onSuccess() {
                    Logger.debug("PurchaseProcessor", "OninvokeIABComplete called onSuccess");
                    onComplete.onComplete();
                }

                @Override
                public void onError() {
                    Logger.error("PurchaseProcessor", "invokeIABComplete called onError");
                    onComplete.onComplete();
                }

                @Override
                public void onCreditFail() {
                    Logger.error("PurchaseProcessor", "invokeIABComplete called onCreditFail");
                    onComplete.onComplete();
                }

                @Override
                public void onCancel() {
                    Logger.debug("PurchaseProcessor", "invokeIABComplete called onCancel");
                    onComplete.onComplete();
                }

                @Override
                public void onRetry() {
                    onComplete.onComplete();
                }
            });
        }
    }

}
