/*
 * Runs a new debit purchase of a given BillingItem through TransactionCreator. It loads the item
 * data and balance, creates the transaction, asks the user to confirm, then authorizes or cancels.
 * A state enum lets resume() redraw the right screen after a pause or a login, and onResume only
 * calls it when logged in. When create reports insufficient funds, the shared need-coin screen is
 * shown, and a successful return from it restarts from START. Each ending broadcasts a result and
 * runs onShardFinished, which releases dialogs, the lock and the registration before notifying the
 * listener.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;

public final class DebitCreateTransactionShard extends DebitTransactionShard {

    private Activity activity;
    private DebitTransactionShard.ShardListener callback;
    /**
     * Owns the server calls for this purchase: load, create, authorize and cancel.
     */
    private TransactionCreator transactionCreator;
    private BillingItem billingItem;
    /**
     * Item data loaded by loadItem; showConfirmDialog reads its price.
     */
    ItemData item;
    /**
     * Balance delivered with the loaded item and passed to the confirm dialog.
     */
    int balance;
    private State state = State.START;
    protected IBankAnalyticsManager analytics;

    enum State {
        START,
        CREATING,
        CONFIRM,
        AUTHORIZING,
        NO_MOBACOIN
    }

    private synchronized void setState(State state) {
        Logger.debug("DebitCreateTransactionShard", "CreateTransaction state set to: " + state);
        this.state = state;
    }

    /**
     * Registers for lifecycle events immediately; work begins only at the first resume().
     */
    public DebitCreateTransactionShard(Activity activity, BillingItem billingItem, String comment, IBankAnalyticsManager analytics, DebitTransactionShard.ShardListener callback) {
        transactionCreator = new TransactionCreator(activity, billingItem, comment, analytics);
        this.activity = activity;
        this.callback = callback;
        this.billingItem = billingItem;
        this.analytics = analytics;
        Ralnevan.__private.registerLifeCycleHandler(this);
    }

    /**
     * The switch maps each state to the action that redraws it, so repeated calls never issue the
     * same request twice.
     */
    public synchronized void resume() {
        switch(this.state) {
            case START:
                // CREATING is set before the load begins, so a resume() while loading only shows
                // progress.
                this.setState(State.CREATING);
                this.showProgress();
                transactionCreator.loadItem(new TransactionCreator.ItemCallback() {

                    @Override
                    public void onSuccess(ItemData item, int balance) {
                        // Item and balance are stored before createTransaction, because its
                        // success path opens the confirm dialog, which reads both.
                        DebitCreateTransactionShard.this.setState(State.CONFIRM);
                        DebitCreateTransactionShard.this.item = item;
                        DebitCreateTransactionShard.this.balance = balance;
                        DebitCreateTransactionShard.this.createTransaction();
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        DebitCreateTransactionShard.this.sendError(error);
                    }
                });
                break;
            case CREATING:
                this.showProgress();
                break;
            case CONFIRM:
                this.showConfirmDialog();
                break;
            case AUTHORIZING:
                this.showProgress();
                break;
            case NO_MOBACOIN:
                this.showNoMobaCoin();
                break;
        }
    }

    @Override
    protected void onShardFinished() {
        DebitDialog.dismissProgress(activity);
        DebitDialog.dismissConfirmDialog(activity);
        DebitDialog.dismissNoMobaCoinDialog(activity);
        TransactionLock.unlock();
        Ralnevan.__private.unregisterLifeCycleHandler(this);
        callback.onComplete(this);
    }

    protected void sendError(com.ralnevan.global.android.lang.Error error) {
        Logger.error("DebitCreateTransactionShard", "sendErroToGame called");
        sendErrorBroadcast(activity, error);
        onShardFinished();
    }

    protected void sendCancel() {
        Logger.debug("DebitCreateTransactionShard", "sendCancelToGame called");
        sendCancelBroadcast(activity);
        onShardFinished();
    }

    protected void sendSuccess(Transaction transaction) {
        Logger.debug("DebitCreateTransactionShard", "sendSuccessToGame called");
        sendSuccessBroadcast(activity, transaction);
        onShardFinished();
    }

    /**
     * Always returns true.
     */
    private boolean showProgress() {
        DebitDialog.showProgress(activity);
        return true;
    }

    protected void showConfirmDialog() {
        Logger.error("DebitCreateTransactionShard", "showConfirmDialog called");
        // Dismisses the previous confirm dialog first, since showing a new one overwrites the only
        // tracked reference and the old dialog could no longer be dismissed.
        DebitDialog.dismissConfirmDialog(activity);
        // Unit price times quantity: 50 × 4 reports "200" to analytics.
        final int price = item.getPrice() * billingItem.getQuantity();

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                analytics.reportMobaIapIntentOk("Ralnevan", DebitCreateTransactionShard.this.billingItem.getItem().getId(), "Mobacoin", "" + price);
                Logger.debug("DebitCreateTransactionShard", "respondOk - auth");
                // AUTHORIZING is set before the spinner, so a pause during authorization redraws
                // progress instead of the confirm dialog.
                DebitCreateTransactionShard.this.setState(State.AUTHORIZING);
                showProgress();
                transactionCreator.authorize(new TransactionCreator.ResultCallback() {

                    @Override
                    public void onSuccess(Transaction transaction) {
                        DebitCreateTransactionShard.this.sendSuccess(transaction);
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        DebitCreateTransactionShard.this.sendError(error);
                    }
                });
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("DebitCreateTransactionShard", "confirmDialog - User selected cancel");
                analytics.reportMobaIapIntentCncl("Ralnevan", DebitCreateTransactionShard.this.billingItem.getItem().getId(), "Mobacoin", "" + price);
                // Leaves lifecycle events before the cancel request, while the state is still
                // CONFIRM.
                Ralnevan.__private.unregisterLifeCycleHandler(DebitCreateTransactionShard.this);
                transactionCreator.cancel(new TransactionCreator.CancelCallback() {

                    @Override
                    public void onCancelled() {
                        DebitCreateTransactionShard.this.sendCancel();
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        DebitCreateTransactionShard.this.sendError(error);
                    }
                });
            }
        };

        Logger.debug("DebitCreateTransactionShard", "createTransaction - show confirm");

        // Skips the dialog while the activity finishes. The state stays CONFIRM, so the next
        // resume() shows it again.
        if (activity.isFinishing()) {
            Logger.error("DebitCreateTransactionShard", "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
        } else {
            DebitDialog.showConfirmDialog(activity, billingItem, item, balance, okListener, cancelListener);
        }
    }

    protected void createTransaction() {
        // The creator decides funds sufficiency. Success opens confirmation, insufficient funds
        // opens the need-coin screen, and an error ends the shard.
        transactionCreator.create(new TransactionCreator.CreateCallback() {

            @Override
            public void onSuccess() {
                DebitCreateTransactionShard.this.showConfirmDialog();
            }

            @Override
            public void onInsufficientFunds() {
                // NO_MOBACOIN is recorded before showing the screen, so resume() re-shows the same
                // screen.
                DebitCreateTransactionShard.this.setState(State.NO_MOBACOIN);
                DebitCreateTransactionShard.this.showNoMobaCoin();
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                DebitCreateTransactionShard.this.sendError(error);
            }
        });
    }

    protected void showNoMobaCoin() {
        // Clears any earlier need-coin dialog and leaves lifecycle events; the web screen's result
        // drives what follows.
        DebitDialog.dismissNoMobaCoinDialog(activity);
        Ralnevan.__private.unregisterLifeCycleHandler(this);
        RetryCallback retryCallback = new RetryCallback() {
            @Override
            public void onRetry() {
                // Returning to START reloads the item and balance, then re-creates the
                // transaction.
                DebitCreateTransactionShard.this.setState(State.START);
                DebitCreateTransactionShard.this.resume();
            }
        };

        // False means the base class already ended the shard because the activity was finishing.
        if (!showNoMobaCoinDialog(activity, billingItem, analytics, retryCallback)) {
            Logger.debug("DebitCreateTransactionShard", "createTransaction - shard finishing");
        }
    }

    @Override
    public void onRalnevanLogin() {
        // After login, resume() continues from the last recorded state.
        super.onRalnevanLogin();

        Logger.debug("DebitCreateTransactionShard", "onRalnevanLogin has been called");
        this.resume();
    }

    /**
     * Resumes only when logged in. Otherwise onRalnevanLogin resumes the flow later.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Ralnevan.__private.isLoggedIn()) {
            resume();
        }
    }

    @Override
    public void onPause() {
        // Dialogs are dropped but the state is kept, so resume() can rebuild them.
        DebitDialog.dismissProgress(activity);
        DebitDialog.dismissConfirmDialog(activity);
        DebitDialog.dismissNoMobaCoinDialog(activity);
        super.onPause();
    }

    @Override
    public void onActivityAttached(Activity activity) {
        super.onActivityAttached(activity);
        // Attaching an activity ends this shard with a network-unavailable error broadcast.
        sendError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
}
