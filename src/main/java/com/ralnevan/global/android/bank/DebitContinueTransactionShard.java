/*
 * Resumes an existing debit transaction identified by id. It fetches the transaction and the
 * balance, asks the user to confirm the first item's price, then authorizes or cancels it through
 * the transaction service. The state field records how far the flow has got, so resume() can
 * redraw the matching screen after a pause or a login. Every outcome broadcasts a result and then
 * runs onShardFinished, which releases the dialogs, the TransactionLock and the lifecycle
 * registration. If the price exceeds the balance, the transaction is cancelled and the shared
 * need-coin screen is shown; a successful return from that screen restarts the flow from START.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;

public final class DebitContinueTransactionShard extends DebitTransactionShard {

    private Activity activity;
    private TransactionService transactionService;
    private Transaction transaction;
    private DebitTransactionShard.ShardListener callback;
    /**
     * Used for the service lookup, every analytics report and both cancellation paths.
     */
    private String transactionId;
    /**
     * Set only when the fetched transaction has at least one item; until then analytics reports
     * receive null here.
     */
    private String itemId;
    /**
     * Balance delivered with the fetched transaction; showConfirmDialog compares the price against
     * it.
     */
    private int balance;
    /**
     * Starting at START makes the first resume() fetch the transaction.
     */
    private State state = State.START;
    /**
     * The transaction's first item, passed to the need-coin screen so it can compute the item
     * cost.
     */
    private BillingItem billingItem;
    protected IBankAnalyticsManager analytics;

    private enum State {
        START,
        CREATING,
        CONFIRM,
        AUTHORIZING,
        NO_MOBACOIN
    }

    /**
     * Uses the same monitor as resume(), so a state change coming from a callback waits while
     * resume() is reading the state and acting on it.
     */
    private synchronized void setState(State state) {
        Logger.debug("DebitContinueTransactionShard", "continueTransaction state set to: " + state);
        this.state = state;
    }

    /**
     * Registers for lifecycle events right away but does not start the fetch; the first resume()
     * does that.
     */
    public DebitContinueTransactionShard(Activity activity, String transactionId, IBankAnalyticsManager analytics, ShardListener callback) {
        transactionService = new TransactionService(transactionId, analytics);
        this.activity = activity;
        this.transactionId = transactionId;
        this.analytics = analytics;
        this.callback = callback;
        Ralnevan.__private.registerLifeCycleHandler(this);
    }

    /**
     * Each state maps to the action that redraws it. START starts a fetch, CREATING and
     * AUTHORIZING only show progress so no request is repeated, CONFIRM re-shows the dialog, and
     * NO_MOBACOIN re-shows the need-coin screen.
     */
    public synchronized void resume() {
        switch(this.state) {
            case START:
                this.loadTransaction();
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

    /**
     * All three dialogs are dismissed whichever is showing. The listener is notified last, after
     * the lock and the registration are released.
     */
    @Override
    public void onShardFinished() {
        DebitDialog.dismissProgress(activity);
        DebitDialog.dismissConfirmDialog(activity);
        DebitDialog.dismissNoMobaCoinDialog(activity);
        TransactionLock.unlock();
        Ralnevan.__private.unregisterLifeCycleHandler(this);
        callback.onComplete(this);
    }

    /**
     * Only the transaction's first item is priced and shown.
     */
    protected void showConfirmDialog() {
        Logger.debug("DebitContinueTransactionShard", "continueTransaction - showing confirm dialog");
        BillingItem item = transaction.getItems().get(0);
        final ItemData itemData = item.getItem();

        final String id = itemData.getId();
        // Total is unit price times quantity, made positive. For example, 120 × 3 gives 360, and a
        // stored -50 × 2 gives 100.
        final int price = Math.abs(itemData.getPrice() * item.getQuantity());

        // Strictly greater fails: a price of 360 against a balance of 300 takes this branch, while
        // 300 against 300 goes on to confirmation.
        if (price > balance) {
            Logger.debug("DebitContinueTransactionShard", "continueTransaction - no funds");
            analytics.reportContinueTransactionFail(transactionId, itemId, "Insufficient funds");
            Logger.info("DebitContinueTransactionShard", "continueTransaction - cancel");
            TransactionCanceller.cancel(transactionId);
            setState(State.NO_MOBACOIN);
            showNoMobaCoin();
            return;
        }

        // AUTHORIZING is set before the spinner appears, so a pause and resume during
        // authorization redraws progress instead of the confirm dialog.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Logger.debug("DebitContinueTransactionShard", "continueTransaction - authorize");
                analytics.reportMobaIapIntentOk("Ralnevan", id, "Mobacoin", "" + price);

                setState(State.AUTHORIZING);
                showProgress();
                transactionService.authorize(new TransactionService.AuthorizeCallback() {

                    @Override
                    public void onSuccess(Transaction transaction) {
                        DebitContinueTransactionShard.this.sendSuccess(transaction);
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        DebitContinueTransactionShard.this.sendError(error);
                    }
                });
            }
        };

        // Unregisters from lifecycle events before the cancel request. The state stays CONFIRM
        // during that request.
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel");
                analytics.reportMobaIapIntentCncl("Ralnevan", id, "Mobacoin", "" + price);
                Ralnevan.__private.unregisterLifeCycleHandler(DebitContinueTransactionShard.this);
                Debit.cancelTransaction(transactionId, new Debit.ICancelTransactionCallback() {

                    @Override
                    public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
                        // Only an error status counts as failure; any other status is reported and
                        // broadcast as a user cancel.
                        if (status == SimpleAPIStatus.error) {
                            Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel error", error);
                            analytics.reportContinueTransactionFail(transactionId, itemId, "Failed to cancel when user selected cancel" + error.getMessage());
                            sendError(error);
                        } else {
                            Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel success");
                            analytics.reportContinueTransactionCancel(transactionId, itemId);
                            sendCancel();
                        }
                    }
                });
            }
        };

        // Nothing is shown while the activity finishes. The state stays CONFIRM, so a later
        // resume() shows the dialog again.
        if (activity.isFinishing()) {
            Logger.error("DebitContinueTransactionShard", "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
        } else {
            DebitDialog.showConfirmDialog(activity, item, itemData, balance, okListener, cancelListener);
        }
    }

    /**
     * Each send helper broadcasts its result first and then ends the shard.
     */
    protected void sendError(com.ralnevan.global.android.lang.Error error) {
        sendErrorBroadcast(activity, error);
        onShardFinished();
    }

    protected void sendCancel() {
        sendCancelBroadcast(activity);
        onShardFinished();
    }

    protected void sendSuccess(Transaction transaction) {
        Logger.error("DebitContinueTransactionShard", "sendSuccessToGame called");
        sendSuccessBroadcast(activity, transaction);
        onShardFinished();
    }

    /**
     * Always returns true.
     */
    protected boolean showProgress() {
        DebitDialog.showProgress(activity);
        return true;
    }

    /**
     * Dismisses any earlier need-coin dialog and leaves lifecycle events. From here the web
     * screen's result decides the next step.
     */
    private void showNoMobaCoin() {
        DebitDialog.dismissNoMobaCoinDialog(activity);

        Ralnevan.__private.unregisterLifeCycleHandler(this);
        RetryCallback retryCallback = new RetryCallback() {

            @Override
            public void onRetry() {
                // Going back to START makes resume() fetch the transaction and balance again
                // before re-checking funds.
                DebitContinueTransactionShard.this.setState(State.START);
                DebitContinueTransactionShard.this.resume();
            }
        };

        // False means the activity was finishing and the base class has already ended the shard,
        // so only a log is left to do.
        if (!showNoMobaCoinDialog(activity, billingItem, analytics, retryCallback)) {
            Logger.debug("DebitContinueTransactionShard", "continueTransaction - shard finishing");
        }
    }

    public void loadTransaction() {
        // CREATING is set before the UI-thread post, so a resume() arriving before the post runs
        // only shows progress instead of starting a second fetch.
        this.setState(State.CREATING);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Logger.debug("DebitContinueTransactionShard", "continueTransaction - start");
                showProgress();
                transactionService.fetchTransaction(new TransactionService.LookupCallback() {

                    @Override
                    public void onSuccess(Transaction transaction, int balance) {
                        // Balance and transaction are stored before showConfirmDialog, which reads
                        // both.
                        DebitContinueTransactionShard.this.setState(State.CONFIRM);
                        DebitContinueTransactionShard.this.balance = balance;
                        DebitContinueTransactionShard.this.transaction = transaction;

                        if (transaction.getItems().size() > 0) {
                            DebitContinueTransactionShard.this.billingItem = transaction.getItems().get(0);
                            DebitContinueTransactionShard.this.itemId = DebitContinueTransactionShard.this.billingItem.getItem().getId();
                        }

                        showConfirmDialog();
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        DebitContinueTransactionShard.this.sendError(error);
                    }
                });
            }
        });
    }

    @Override
    public void onRalnevanLogin() {
        // Once logged in, resume() continues from whatever state was last recorded.
        super.onRalnevanLogin();

        Logger.debug("DebitContinueTransactionShard", "onRalnevanLogin has been called");
        this.resume();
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
        this.sendError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
}
