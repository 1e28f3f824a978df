/*
 * Hosts a USFriendPickerShard when the caller has no lifecycle emitter. onPreCreate reads the
 * lowercase "userid", "maxfriends" and "responseid" extras set by openFriendPicker, with
 * maxfriends defaulting to 0, and the shard's finish listener closes this activity.
 */
package com.ralnevan.ww.android.social.ui;

import android.os.Bundle;
import android.view.Window;

import com.ralnevan.global.android.ui.ShardHostActivity;

public class USFriendPickerIntermediateActivity extends ShardHostActivity {

    @Override
    protected void onPreCreate() {
        super.onPreCreate();
        final String userId = getIntent().getStringExtra("userid");
        final int maxFriends = getIntent().getIntExtra("maxfriends", 0);
        final String responseId = getIntent().getStringExtra("responseid");
        setLifeCycleHandler(new USFriendPickerShard(this, userId, maxFriends, responseId, new USFriendPickerShard.OnFinishListener() {

            @Override
            public void onFinish() {
                USFriendPickerIntermediateActivity.this.finish();
            }
        }));
    }

    @Override
    protected void onReady(Bundle savedInstanceState) {
        super.onReady(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

}
