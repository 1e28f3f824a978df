/*
 * Hosts a USMessageQueueShard in an activity without a title. When the shard reports an empty
 * queue, the activity finishes and sends a local "FINISH_INTENT_FILTER" broadcast so that other
 * parts of the app can respond.
 */
package com.ralnevan.ww.android.social.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.ralnevan.global.android.ui.ShardHostActivity;

public class USMessageQueueActivity extends ShardHostActivity {

    @Override
    protected void onPreCreate() {
        this.setLifeCycleHandler(new USMessageQueueShard(this, new USMessageQueueShard.IUSMessageQueueCallback() {

            @Override
            public void onQueueEmpty() {
                USMessageQueueActivity.this.finish();
                
                // The broadcast has no extras; its action is the only thing that matters.
                Intent intent = new Intent("FINISH_INTENT_FILTER");
                LocalBroadcastManager.getInstance(USMessageQueueActivity.this).sendBroadcast(intent);
            }
        }));
    }

    @Override
    protected void onReady(Bundle savedInstanceState) {
        super.onReady(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

}
