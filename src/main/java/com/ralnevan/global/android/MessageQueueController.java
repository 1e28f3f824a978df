package com.ralnevan.global.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.us.android.data.AlertMessage;
import com.ralnevan.ww.android.social.ui.USMessageQueueActivity;
import com.ralnevan.ww.android.social.ui.USMessageQueueShard;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is responsible for managing the message queue. It holds a local queue, and a
 * static instance of the currently active message queue shard.
 * 
 */
public enum MessageQueueController {
    /**
     * An enum singleton, so only one queue and one display flag exist per process.
     */
    INSTANCE;

    // Logging tag
    protected static final String          TAG               = "MESSAGESTACK";

    // Boolean to determine if there is a message queue shard displayed
    private static final AtomicBoolean     displayingFlag    = new AtomicBoolean(false);
    // Variable to hold the currently active message queue shard
    private static USMessageQueueShard     messageQueueShard = null;

    // This is where the submitted messages will be held until displayable.
    BlockingQueue<AlertMessage>            messages          = new LinkedBlockingQueue<AlertMessage>();

    public static MessageQueueController getInstance() {
        return INSTANCE;
    }

    /**
     * Method that is used to enqueue AlertMessages for displaying.
     * 
     * @param act Activity that will host the dialog.
     * @param msg The Message that will be enqueued.
     * @throws InterruptedException
     */
    public final void enqueue(Activity act, AlertMessage msg) throws InterruptedException {
        // put blocks while the queue is full; LinkedBlockingQueue is unbounded here, so in
        // practice it returns at once.
        messages.put(msg);
        // Try to display the messages
        tryDisplayMessages(act);
    }

    /**
     * Returns the live queue, not a copy; display code drains messages from it directly.
     */
    public final BlockingQueue<AlertMessage> getMessageQueue() {
        return messages;
    }

    /**
     * Method that is used to display the messages if there is no USMessageQueueShard or USMessageQueueActivity
     * active at the moment.
     * 
     * @param activity Activity that will host the dialog.
     */
    public final void tryDisplayMessages(final Activity activity) {
        // Only start displaying if a message is queued and no other dialog is active.
        if (messages.peek() != null && displayingFlag.compareAndSet(false, true)) {
            // Registers a receiver to reset the flag once the message queue finishes
            LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
                // The receiver runs once: it unregisters itself before clearing the flag so a
                // later broadcast cannot reset a newer display.
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // Uses the captured activity, not the callback context, so the instance
                    // matches the one it was registered on.
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                    resetDisplayFlag();
                }
            }, new IntentFilter("FINISH_INTENT_FILTER"));

            // Check if there is a lifecycle emitter available for the host activity.
            final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
            // Without an emitter no shard can follow the host's lifecycle, so a dedicated activity
            // shows the queue and ends with the finish broadcast.
            if (emitter == null) {
                // There is no lifecycle emitter, so we need to start a separate Activity
                activity.startActivity(new Intent(activity, USMessageQueueActivity.class));
            } else {
                // Initialize a queue callback. We need to know when the queue is empty to
                // properly clean up.
                USMessageQueueShard.IUSMessageQueueCallback queueCallback = new USMessageQueueShard.IUSMessageQueueCallback() {

                    // Clears the flag only after the shard is removed, so a new shard is never
                    // built while the old one is still a listener.
                    @Override
                    public final void onQueueEmpty() {
                        // Remove the used message queue shard from the activity's
                        // lifecycle emitter
                        emitter.removeListener(messageQueueShard);
                        // Reset the displayingFlag
                        resetDisplayFlag();
                    }
                };

                // Build the shard based on the received activity, and callback
                messageQueueShard = new USMessageQueueShard(activity, queueCallback);
                // Start the shard
                messageQueueShard.start();
                // Register a listener
                emitter.addListener(messageQueueShard);
            }
        }
    }

    /**
     * compareAndSet in tryDisplayMessages lets only one caller start a display; this reset is what
     * allows the next queued messages to show.
     */
    private synchronized void resetDisplayFlag() {
        // Reset the displayingflag
        displayingFlag.set(false);
    }
}
