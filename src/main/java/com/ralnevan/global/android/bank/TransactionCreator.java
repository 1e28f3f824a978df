/*
 * Drives one coin purchase through bank steps that must run in order. loadItem stores the balance,
 * create checks the balance against the cost and stores the new transaction, and authorize or
 * cancel then act on that stored transaction. Each step answers through its own callback, and
 * every request carries the given analytics' visit id.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a new transaction for one billing item on the bank server: loads the user's balance
 * (GET balance answers {"balance"}), creates the transaction when the balance covers unit price
 * times quantity (POST transactions with {"items", "comment"} answers {"transaction"}), then
 * authorizes or cancels it.
 */
public class TransactionCreator {

    public interface ItemCallback {
        public void onSuccess(ItemData item, int balance);

        public void onError(Error error);
    }

    public interface CreateCallback {
        public void onSuccess();

        public void onInsufficientFunds();

        public void onError(Error error);
    }

    public interface ResultCallback {
        public void onSuccess(Transaction transaction);

        public void onError(Error error);
    }

    public interface CancelCallback {
        public void onCancelled();

        public void onError(Error error);
    }

    private final BillingItem billingItem;
    private final String comment;
    private final IBankAnalyticsManager analytics;
    /**
     * Zero until loadItem succeeds, so calling create first reports insufficient funds for any
     * item with a positive price.
     */
    private int balance;
    /**
     * Null until create succeeds; authorize and cancel dereference it, so they may only run after
     * that.
     */
    private Transaction transaction;

    public TransactionCreator(Activity activity, BillingItem billingItem, String comment, IBankAnalyticsManager analytics) {
        this.billingItem = billingItem;
        this.comment = comment;
        this.analytics = analytics;
    }

    public void loadItem(final ItemCallback callback) {
        TransactionService.send(analytics, "GET", "balance", null, new TransactionService.ResponseCallback() {
            public void onSuccess(JSONObject json) throws JSONException {
                balance = json.getInt("balance");
                callback.onSuccess(billingItem.getItem(), balance);
            }

            public void onError(Error error) {
                callback.onError(error);
            }
        });
    }

    public void create(final CreateCallback callback) {
        // The cost is unit price times quantity: a price of 50 and a quantity of 3 cost 150, so a
        // balance of 120 gives onInsufficientFunds without any request, while a balance of exactly
        // 150 goes on to create.
        if (billingItem.getItem().getPrice() * billingItem.getQuantity() > balance) {
            callback.onInsufficientFunds();
            return;
        }
        JSONObject body;
        try {
            // putOpt leaves the comment key out when the comment is null; the items array holds
            // just this one billing item.
            body = new JSONObject().put("items", new JSONArray().put(billingItem.toJson())).putOpt("comment", comment);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TransactionService.send(analytics, "POST", "transactions", body, new TransactionService.ResponseCallback() {
            public void onSuccess(JSONObject json) throws JSONException {
                // Kept for authorize and cancel; a missing transaction key makes send report
                // PARSE_ERROR instead.
                transaction = new Transaction(json.getJSONObject("transaction"));
                callback.onSuccess();
            }

            public void onError(Error error) {
                callback.onError(error);
            }
        });
    }

    public void authorize(final ResultCallback callback) {
        // The authorized transaction comes from the server's answer; the stored field keeps the
        // transaction as it was created.
        new TransactionService(transaction.getId(), analytics).authorize(new TransactionService.AuthorizeCallback() {
            public void onSuccess(Transaction transaction) {
                callback.onSuccess(transaction);
            }

            public void onError(Error error) {
                callback.onError(error);
            }
        });
    }

    public void cancel(final CancelCallback callback) {
        TransactionCanceller.cancel(transaction.getId(), new Debit.ICancelTransactionCallback() {
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                // Only success counts as cancelled; any other status passes on the error from the
                // cancel request.
                if (status == SimpleAPIStatus.success) {
                    callback.onCancelled();
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}
