/*
 * Drains the shared alert-message queue one message at a time, turning each message into a
 * non-cancelable alert dialog held in a DialogFragment, and calls the callback's onQueueEmpty once
 * polling finds nothing. checkMessage takes a message only when the checking flag is free, so one
 * message is handled at a time; it builds a dialog and passes it to showDialog, which posts to the
 * UI thread where onAlertReady stores it as the pending builder. The pending builder is shown at
 * once while resumed; otherwise it waits until onPostResume calls showNextAlert. Closing an alert,
 * a skip choice or a failed step calls advanceQueue, which clears the flag and runs checkMessage
 * again. Handing off to another app (a link or the market) only clears the flag, so the next
 * onPostResume continues the queue.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.ui.ShardLifeCycleHandler;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.us.android.data.AlertMessage;
import com.ralnevan.us.android.data.CpiMessage;
import com.ralnevan.ww.android.social.CpiTracker;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the queued US messages as alert dialogs, one at a time, while the
 * activity is resumed.
 */
public final class USMessageQueueShard extends ShardLifeCycleHandler {
    /**
     * Hosts one alert and keeps its builder rather than a Dialog, so onCreateDialog can build a
     * fresh dialog whenever the fragment needs one. When it is dismissed while still attached, it
     * advances the queue only if advancesQueue is set, and then removes itself from the activity's
     * fragment manager.
     */
    public static final class AlertFragment extends DialogFragment {

        /**
         * Owning shard; null in the no-argument form.
         */
        final USMessageQueueShard shard;
        final AlertDialog.Builder builder;
        /**
         * True when closing the alert should move on to the next message; false for alerts whose
         * buttons drive the queue themselves.
         */
        final boolean advancesQueue;

        /**
         * The form the fragment manager makes again when the activity is recreated; the alert it
         * showed went with the old activity, so it removes itself in onCreate.
         */
        public AlertFragment() {
            // The null builder is the marker onCreate checks to drop this instance instead of
            // building a dialog.
            this(null, null, false);
        }

        AlertFragment(final USMessageQueueShard shard, final Builder pBuilder, boolean advancesQueue) {
            super();
            this.shard = shard;
            this.builder = pBuilder;
            this.advancesQueue = advancesQueue;
            // Back presses and outside touches cannot close the alert, so it goes away only
            // through its buttons or an explicit dismiss.
            setCancelable(false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (builder == null) {
                // Turning dialog display off keeps onCreateDialog from running, because that
                // method would dereference the null builder.
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog result = builder.create();

            result.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes only the search key, so it cannot act on the dialog; every other
                    // key falls through to normal handling, where back does nothing on a
                    // non-cancelable dialog.
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });

            Logger.debug(TAG, "AlertDialg onCreateDialog");
            return result;
        }

        @Override
        public void onResume() {
            super.onResume();
            Logger.debug(TAG, "AlertDialog resume." + this);
        }

        @Override
        public void onPause() {
            Logger.debug(TAG, "AlertDialog pause." + this);
            super.onPause();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Logger.debug(TAG, "AlertDialog dismissed" + this);
            // Dismissed because its activity went (e.g. recreated on rotation): that activity's
            // shard and fragment manager are gone with it.
            if (!isAdded()) {
                return;
            }
            // Alerts whose buttons already advanced the queue or left the app were created with
            // false, so each message advances the queue only once.
            if (advancesQueue) {
                shard.advanceQueue();
            }
            // Removes the fragment explicitly and allows state loss, so a dismiss that lands after
            // the activity saved its state does not throw.
            FragmentHelper.getFragmentManagerForActivity(shard.activity).beginTransaction().remove(this)
                    .commitAllowingStateLoss();
        }

    }

    /**
     * Callback notified when the message queue is exhausted.
     */
    @PrivateAPI
    public interface IUSMessageQueueCallback {

        /**
         * Called once the queue is empty.
         */
        public void onQueueEmpty();
    }

    /**
     * The tag for logging.
     */
    private static final String TAG = "USMessageQueueShard";

    /**
     * Notified when the queue is empty.
     */
    private IUSMessageQueueCallback callback;
    /**
     * Flag to ignore checking message when it is already doing it.
     */
    private AtomicBoolean checking = new AtomicBoolean();
    /**
     * Flag to let alerts be shown only when the activity is resumed
     */
    private AtomicBoolean resumed = new AtomicBoolean();

    /* the alert associated to the currentMessage, if any */
    private AlertFragment currentAlert;

    /**
     * Message taken by the last pollMessage; null after a poll that found nothing.
     */
    private AlertMessage currentMessage;

    /**
     * Placement value sent with every CPI ping this shard makes.
     */
    String placement = "startup";

    /**
     * Host activity, used for the UI thread, the fragment manager and intents; AlertFragment reads
     * it directly.
     */
    Activity activity;

    /**
     * Pending alert state: whether its dismissal advances the queue and the builder itself.
     * onAlertReady sets both under the resumed lock, and showNextAlert clears them once shown.
     */
    private boolean advanceOnDismiss;

    private Builder nextBuilder;

    /**
     * Progress dialog displayed to the user while the queued messages are
     * processed.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Nothing runs until start or the lifecycle callbacks arrive.
     */
    public USMessageQueueShard(Activity pActivity, IUSMessageQueueCallback pCallback) {
        activity = pActivity;
        callback = pCallback;
    }

    /**
     * Runs the resume steps, which starts processing the queue.
     */
    public void start() {
        // Marks the shard resumed before onPostResume, so a pending alert shows and checkMessage
        // begins polling.
        onResume();
        onPostResume();
    }

    /**
     * Grabs the next message and sets it as the current.
     * 
     * @return true if a message was taken from the queue
     */
    private boolean pollMessage() {
        // Cleared first so a poll that finds nothing leaves no stale message behind.
        currentMessage = null;
        BlockingQueue<AlertMessage> queue = MessageQueueController.getInstance().getMessageQueue();

        // take is reached only when peek saw an element, so an empty queue returns at once instead
        // of blocking the calling thread.
        if (queue.peek() != null) {
            try {
                currentMessage = queue.take();
            } catch (InterruptedException e) {
                // When interrupted, currentMessage stays null and the method reports no message,
                // which ends the queue in checkMessage.
                Logger.warn(TAG, "Interrupted", e);
            }
        }
        return currentMessage != null;
    }

    /**
     * Flags the last request to be completed.
     */
    void clearChecking() {
        // Without this, every later checkMessage call returns without doing anything.
        checking.set(false);
    }

    /**
     * Checks for the next message and updates state accordingly.
     */
    void advanceQueue() {
        // The flag is cleared before posting, so the posted checkMessage passes its compareAndSet;
        // posting to the UI thread lets this be called from whatever thread a dialog or ping
        // callback runs on.
        clearChecking();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                checkMessage();
            }
        });
    }

    /**
     * Ends processing by clearing the flag, closing the progress dialog and reporting an empty
     * queue; reached both from checkMessage when polling finds nothing and from onFinish.
     */
    private void finishQueue() {
        Logger.debug(TAG, "checkMessage no more messages");
        clearChecking();
        // The progress dialog exists only if some message was taken, so a queue that is empty on
        // the first check skips this.
        if (progressDialog != null) {
            try {
                progressDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                // We do catch any to avoid crashes
                Logger.warn(TAG, "Exception when dismissing dialog", e);
            }
        }

        // Notify this was the last message
        callback.onQueueEmpty();
    }

    /**
     * Takes the next message from the queue and shows it, or finishes when the
     * queue is empty.
     */
    void checkMessage() {
        Logger.debug(TAG, "checkMessage");
        // Only one caller at a time gets past this point; a call made while a message is still
        // being handled returns at once, and that message's outcome later clears the flag so
        // checkMessage can run again.
        if (checking.compareAndSet(false, true)) {

            // Grab the next message
            final boolean hasNext = pollMessage();

            if (!hasNext) {
                finishQueue();
            } else {
                // One progress fragment is reused across messages and shown only when it is
                // neither visible nor attached, so successive messages do not stack copies.
                if (progressDialog == null) {
                    progressDialog = ProgressDialogFragment.newInstance();
                }
                if (!progressDialog.isVisible() && !progressDialog.isAdded()) {
                    Logger.debug(TAG, "Displaying progress dialog");
                    progressDialog.show(FragmentHelper.getFragmentManagerForActivity(activity),
                            "PROGRESS");
                }

                final Builder builder = new Builder(activity);
                // Set for messages that cannot be shown, such as a CPI message without a user or
                // an unknown type; those are skipped by advancing.
                boolean error = false;

                if (currentMessage instanceof SystemMessage) {
                    final SystemMessage systemMessage = (SystemMessage) currentMessage;

                    setDialogContent(builder, systemMessage);

                    // A non-empty link gets View and Skip buttons: View opens the URL and only
                    // clears the flag, Skip advances. The alert is shown with false, so closing it
                    // never advances on its own.
                    if (systemMessage.getLinkUrl().length() != 0) {
                        final OnClickListener onClickListener = new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug(TAG, "SystemMessage dialog dismiss");
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    Logger.debug(TAG, "SystemMessage dialog open url:"
                                            + systemMessage.getLinkUrl());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse(systemMessage.getLinkUrl()));
                                    activity.startActivity(intent);
                                    // Clearing without advancing leaves the next message until the
                                    // activity resumes, after the viewer opened by the intent
                                    // returns.
                                    clearChecking();
                                } else {
                                    Logger.debug(TAG, "SystemMessage dismissed, no action performed");
                                    advanceQueue();
                                }
                            }
                        };

                        builder.setPositiveButton(
                                RalnevanResource.getString("ralnevan_systemmessage_alert_view_button"),
                                onClickListener);
                        builder.setNegativeButton(
                                RalnevanResource.getString("ralnevan_systemmessage_alert_skip_button"),
                                onClickListener);

                        // The alert should not advance because an intent was
                        // activated.
                        showDialog(builder, false);
                    } else {
                        // Without a link there is only an OK button; closing the dialog reaches
                        // AlertFragment.onDismiss, which advances because showDialog gets true
                        // below.
                        final OnClickListener onClickListener = new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug(TAG, "SystemMessage dialog dismiss");

                                dialog.dismiss();
                            }
                        };

                        builder.setPositiveButton(RalnevanResource.getString("ralnevan_ok"), onClickListener);

                        // The alert should advance
                        showDialog(builder, true);
                    }

                } else if (currentMessage instanceof CpiMessage) {

                    final CpiMessage cpiMessage = (CpiMessage) currentMessage;

                    setDialogContent(builder, cpiMessage);

                    final Ralnevan ralnevan = Ralnevan.getInstance();
                    final String messageId = cpiMessage.getMessageId();
                    // The user's id goes into every CPI ping, so without a signed-in user the
                    // message is marked as an error and skipped.
                    final User user = Ralnevan.__private.getSession().getUser();

                    if (user == null) {
                        Logger.error(TAG, "Current user object null.");
                        error = true;
                    } else {

                        final String id = user.getId();

                        // The alert is built only after the display ping returns, so nothing shows
                        // until then; the checking flag stays set meanwhile and holds back other
                        // checkMessage calls.
                        CpiTracker.sendPing(Ralnevan.__private.getClientFactory(), Ralnevan.__private.getServerConfig().getBaseUrl(), ralnevan
                                .getAppKey(), "display", messageId, id, placement, new CpiTracker.PingCallback() {

                            @Override
                            public void onComplete(SimpleAPIStatus status, Error error) {
                                // A failed ping skips the message unless forceDisplay is set, in
                                // which case it is shown anyway. For example, a failed ping with
                                // forceDisplay false advances straight to the next message, while
                                // with forceDisplay true the alert still appears.
                                if (status != SimpleAPIStatus.success && !cpiMessage.forceDisplay) {
                                    Logger.warn(TAG, "CPI display ping failed", error);
                                    advanceQueue();
                                } else {
                                    Logger.debug(TAG, "CPI display ping succeeded");

                                    final OnClickListener onClickListener = new OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The dialog is closed here and shown with false, so
                                            // only this listener decides whether the queue
                                            // advances.
                                            dialog.dismiss();

                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                // Accept sends the click ping, then looks up the
                                                // game and opens it in the market; on success only
                                                // the flag is cleared, so the queue continues when
                                                // the activity resumes.
                                                CpiTracker.sendPing(Ralnevan.__private.getClientFactory(), Ralnevan.__private
                                                        .getServerConfig().getBaseUrl(), ralnevan.getAppKey(), "click",
                                                        messageId, id, placement, new CpiTracker.PingCallback() {

                                                            @Override
                                                            public void onComplete(SimpleAPIStatus status,
                                                                    Error error) {
                                                                Logger.debug(TAG,
                                                                        "CPI click ping complete:"
                                                                                + status);
                                                                Games.getGame(cpiMessage.getGameId(),
                                                                        new Games.IGetGameCallback() {
                                                                            @Override
                                                                            public void onGame(
                                                                                    SimpleAPIStatus rStatus,
                                                                                    Error rError,
                                                                                    Game rGame) {
                                                                                Logger
                                                                                        .debug(
                                                                                                TAG,
                                                                                                "Get Game complete:"
                                                                                                        + rStatus);
                                                                                // Starts as an error and is cleared only when the
                                                                                // game lookup succeeds, so any lookup failure shows
                                                                                // the error alert.
                                                                                boolean error = true;

                                                                                if (rStatus == SimpleAPIStatus.success) {

                                                                                    Logger
                                                                                            .debug(
                                                                                                    TAG,
                                                                                                    "Open game :"
                                                                                                            + rGame
                                                                                                                    .getPackageName());
                                                                                    error = false;

                                                                                    Games
                                                                                            .openGameInMarket(
                                                                                                    activity,
                                                                                                    rGame,
                                                                                                    new Games.IOpenGameInMarketCallback() {
                                                                                                        @Override
                                                                                                        public void onOpenedInMarket(
                                                                                                                SimpleAPIStatus status,
                                                                                                                Error error) {

                                                                                                        }
                                                                                                    });

                                                                                    clearChecking();

                                                                                } else {
                                                                                    Logger
                                                                                            .warn(TAG,
                                                                                                    "Error retrieving game info",
                                                                                                    rError);
                                                                                }

                                                                                if (error) {
                                                                                    Logger
                                                                                            .debug(
                                                                                                    TAG,
                                                                                                    "Not openend in market");
                                                                                    // The error alert is shown with true, so the queue
                                                                                    // moves on once the user closes it.
                                                                                    activity
                                                                                            .runOnUiThread(new Runnable() {

                                                                                                @Override
                                                                                                public void run() {

                                                                                                    Builder builder = new Builder(
                                                                                                            activity);
                                                                                                    builder
                                                                                                            .setMessage(RalnevanResource
                                                                                                                    .getString(RalnevanResource
                                                                                                                            .getStringId("ralnevan_error_opening_game")));
                                                                                                    builder
                                                                                                            .setTitle(RalnevanResource
                                                                                                                    .getString("ralnevan_error_opening_game"));
                                                                                                    builder
                                                                                                            .setCancelable(false);
                                                                                                    builder
                                                                                                            .setPositiveButton(
                                                                                                                    RalnevanResource
                                                                                                                            .getString("ralnevan_ok"),
                                                                                                                    new OnClickListener() {
                                                                                                                        @Override
                                                                                                                        public void onClick(
                                                                                                                                DialogInterface dialog,
                                                                                                                                int which) {

                                                                                                                            Logger
                                                                                                                                    .debug(
                                                                                                                                            TAG,
                                                                                                                                            "SystemMessage dialog dismiss");
                                                                                                                            dialog
                                                                                                                                    .dismiss();
                                                                                                                        }
                                                                                                                    });

                                                                                                    showDialog(
                                                                                                            builder,
                                                                                                            true);

                                                                                                }
                                                                                            });
                                                                                }

                                                                            }
                                                                        });
                                                            }
                                                        });
                                            } else {
                                                // Decline sends the dismiss ping without waiting for
                                                // its result and advances the queue at once.
                                                CpiTracker.sendPing(Ralnevan.__private.getClientFactory(), Ralnevan.__private
                                                        .getServerConfig().getBaseUrl(), ralnevan.getAppKey(), "dismiss",
                                                        messageId, id, placement, new CpiTracker.PingCallback() {

                                                            @Override
                                                            public void onComplete(SimpleAPIStatus status,
                                                                    final Error error) {
                                                                Logger.debug(TAG,
                                                                        "CPI display ping complete:"
                                                                                + status);
                                                            }
                                                        });
                                                advanceQueue();
                                            }

                                        }
                                    };

                                    // Button labels come from the message; both buttons share one
                                    // listener that branches on which button was pressed.
                                    builder.setPositiveButton(cpiMessage.getAcceptLabel(), onClickListener);
                                    builder.setNegativeButton(cpiMessage.getDeclineLabel(), onClickListener);

                                    showDialog(builder, false);

                                }
                            }

                        });

                    }

                } else {
                    // Any message type other than the two handled above cannot be shown and is
                    // skipped.
                    error = true;
                }

                // Covers a missing user or an unknown type; advanceQueue clears the flag and posts
                // the next check.
                if (error) {
                    Logger.error(TAG, "Error. ignoring" + currentMessage);
                    advanceQueue();
                }

            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(TAG, "onResume");

        // Set under the same lock onAlertReady holds while it reads the flag.
        synchronized (resumed) {
            this.resumed.set(true);
        }

    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Shows any alert that arrived while paused before looking for more; checkMessage does
        // nothing while a message is still in flight.
        showNextAlert();
        checkMessage();
    }

    @Override
    public void onPause() {

        Logger.debug(TAG, "onPause");

        synchronized (resumed) {
            // Once cleared, onAlertReady keeps new alerts pending instead of showing them over a
            // paused activity.
            this.resumed.set(false);
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.debug(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // Resets the flag, so a later checkMessage on this shard can poll again.
        checking.set(false);
        super.onDestroy();
    }

    @Override
    public void onFinish(Activity pActivity) {
        // Finishing the activity ends the queue and notifies the callback even if messages remain
        // queued.
        finishQueue();
    }

    @Override
    public void onCreate(Bundle icicle, Activity pActivity) {
    }

    private static void setDialogContent(Builder builder, AlertMessage message) {
        builder.setTitle(message.getTitle());
        builder.setMessage(message.getText());
    }

    /**
     * Posts to the UI thread because callers include ping and game-lookup callbacks, and
     * onAlertReady must run there.
     */
    void showDialog(final Builder dialogBuilder, final boolean advancesQueue) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAlertReady(dialogBuilder, advancesQueue);
            };
        });
    }

    /**
     * Sets up the AlertDialog to be shown. Has to be called ON the UI thread
     * 
     * @param builderToShow
     *            builder of the alert to show next
     * @param shouldAdvance
     *            whether dismissing the alert advances the queue
     */
    protected void onAlertReady(Builder builderToShow, boolean shouldAdvance) {

        synchronized (resumed) {
            // A newer alert replaces any alert that is still pending and unshown.
            this.advanceOnDismiss = shouldAdvance;
            this.nextBuilder = builderToShow;

            if (this.resumed.get()) {
                Logger.debug(TAG, "Shown next.");
                showNextAlert();
            } else {
                Logger.debug(TAG, "Next Alert scheduled but not shown.");
            }
        }
    }

    /**
     * Shows the pending builder as a new AlertFragment tagged ALERT, then clears the pending state
     * so it is not shown twice; returns whether an alert was shown. currentAlert keeps the most
     * recent fragment.
     */
    private boolean showNextAlert() {

        boolean result = false;
        if (nextBuilder != null) {
            Logger.debug(TAG, "Show next alert");
            currentAlert = new AlertFragment(this, nextBuilder, advanceOnDismiss);

            currentAlert.show(FragmentHelper.getFragmentManagerForActivity(activity), "ALERT");

            this.advanceOnDismiss = false;
            this.nextBuilder = null;

            result = true;
        } else {
            Logger.debug(TAG, "No next alert available.");
        }
        return result;
    }

}
