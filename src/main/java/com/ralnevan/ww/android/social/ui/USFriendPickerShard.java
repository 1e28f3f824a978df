package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ui.ShardLifeCycleHandler;

/**
 * Opens the friend picker for one request and finishes when the picker sends its result for that
 * request's responseId. It runs in the caller's shard host, or in USFriendPickerIntermediateActivity.
 */
public final class USFriendPickerShard extends ShardLifeCycleHandler {

    public interface OnFinishListener {
        void onFinish();
    }

    private Activity activity;
    private final String userId;
    private final int maxFriends;
    private final String responseId;
    private final OnFinishListener onFinishListener;
    private BroadcastReceiver resultReceiver;

    public USFriendPickerShard(Activity activity, String userId, int maxFriends, String responseId, OnFinishListener onFinishListener) {
        this.activity = activity;
        this.userId = userId;
        this.maxFriends = maxFriends;
        this.responseId = responseId;
        this.onFinishListener = onFinishListener;
    }

    /**
     * Starts the picker with the extras it reads.
     */
    public void show() {
        // Listening starts before the picker is started, so its result cannot arrive unheard.
        listenForResult();
        activity.startActivity(new Intent(activity, USFriendPickerActivity.class).putExtra("userId", userId)
                .putExtra("responseId", responseId).putExtra("maxFriendsToSelect", maxFriends));
    }

    private void listenForResult() {
        // At most one receiver is registered; a second call adds nothing.
        if (resultReceiver != null) {
            return;
        }
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Results for other requests are ignored. With a null responseId no result ever
                // finishes the shard.
                if (responseId != null && responseId.equals(intent.getStringExtra("responseId"))) {
                    finish();
                }
            }
        };
        // Registration and unregistration both use the manager of this same context; a receiver
        // unregistered from another manager would stay registered.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(resultReceiver,
                new IntentFilter(USFriendPickerActivity.getResultAction() + ".Result"));
    }

    private void stopListening() {
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    private void finish() {
        // The receiver is removed before the listener runs, so one request finishes once.
        stopListening();
        if (onFinishListener != null) {
            onFinishListener.onFinish();
        }
    }

    /**
     * The host is ready. A host made again (saved state) has its picker open already, so only the
     * result is waited for.
     */
    @Override
    public void onCreate2(Bundle savedInstanceState, Activity activity) {
        this.activity = activity;
        if (savedInstanceState == null) {
            show();
        } else {
            listenForResult();
        }
    }

    @Override
    public void onActivityAttached(Activity activity) {
        this.activity = activity;
    }

    /** The host is gone; a host made again listens anew. */
    @Override
    public void onDestroy2() {
        stopListening();
    }
}
