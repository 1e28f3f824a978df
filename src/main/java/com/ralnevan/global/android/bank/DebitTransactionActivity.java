/*
 * Hosts one debit shard chosen from the intent extras. A "transactionId" extra selects the
 * continue flow; otherwise the "item" and "comment" extras start a new purchase. The shard starts
 * at once when logged in, or waits for login otherwise. Its completion listener finishes this
 * activity.
 */
package com.ralnevan.global.android.bank;

import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ui.ShardHostActivity;

public class DebitTransactionActivity extends ShardHostActivity {

    /**
     * Ordinals go out as the "result" extra of the completion broadcast, so the order fixes the
     * values: ERROR is 0, CANCEL is 1 and OK is 2.
     */
    public static enum Result {

        ERROR,
        CANCEL,
        OK
    }

    @Override
    protected void restoreState(Bundle bundle) {
        super.restoreState(bundle);
    }

    @Override
    protected void setupShard() {
        super.setupShard();

        String transactionId = getIntent().getStringExtra("transactionId");
        DebitTransactionShard.ShardListener callback = new DebitTransactionShard.ShardListener() {

            @Override
            public void onComplete(DebitTransactionShard shard) {
                // finish() is posted to the UI thread so it runs there whichever thread calls
                // onComplete.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };

        // A missing transaction id means a new purchase.
        if (transactionId == null) {
            BillingItem billingItem = (BillingItem) getIntent().getSerializableExtra("item");
            String comment = getIntent().getStringExtra("comment");
            setLifeCycleHandler(new DebitCreateTransactionShard(this, billingItem, comment, Debit.getAnalytics(), callback));

            // When not logged in, the shard stays registered and starts from onRalnevanLogin
            // instead.
            if (Ralnevan.__private.isLoggedIn()) {
                ((DebitCreateTransactionShard) getLifeCycleHandler()).resume();
            } else {
                Ralnevan.__private.registerLifeCycleHandler(getLifeCycleHandler());
            }
        } else {
            // The continue flow follows the same start-now-or-wait-for-login rule as the create
            // flow.
            setLifeCycleHandler(new DebitContinueTransactionShard(this, transactionId, Debit.getAnalytics(), callback));

            if (Ralnevan.__private.isLoggedIn()) {
                ((DebitContinueTransactionShard) getLifeCycleHandler()).resume();
            } else {
                Ralnevan.__private.registerLifeCycleHandler(getLifeCycleHandler());
            }
        }
    }
}
