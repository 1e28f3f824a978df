/*
 * Shows an avatar picker either inside the calling activity or in this activity of its own. When
 * the caller has a lifecycle emitter, openAvatarPicker builds a USAvatarPickerShard there and
 * registers it as a listener of the caller's lifecycle. Otherwise it starts this activity, whose
 * onPreCreate builds the same kind of shard from the "avatar_interface" extra and installs it as
 * the lifecycle handler. The nested callback interfaces extend Serializable so that
 * implementations can be carried in an intent extra.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class USAvatarPickerActivity extends ShardHostActivity {
    public interface USAvatarPickerOnGetIconsComplete extends Serializable {
        void onSuccess(ArrayList<String> choices);

        void onError(Error error);
    }

    public interface USAvatarPickerOnPick extends Serializable {
        void onCancel();

        void onSelect(String url);
    }

    public static interface IUSAvatarPickerActivity extends Serializable {
        public ArrayList<String> getAvatarUrls(Activity activity, USAvatarPickerOnGetIconsComplete onComplete);
        public USAvatarPickerOnPick getAvatarOnPick();
    }

    public static void openAvatarPicker(Activity activity) {
        // A null emitter means the caller cannot host a shard, so a separate activity is started
        // instead.
        ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if(emitter == null) {
            Intent intent = new Intent(activity, USAvatarPickerActivity.class);
            intent.putExtra("avatar_interface", (Serializable)null);
            activity.startActivity(intent);
        } else {
            // a shard host is present, so show the picker as a shard inside it
            USAvatarPickerShard shard = new USAvatarPickerShard(activity, null, null);
            emitter.addListener(shard);
            shard.show();
        }
    }

    @Override
    protected void onPreCreate() {
        // The extra may be null, as openAvatarPicker puts it; the shard receives whatever value
        // is there.
        IUSAvatarPickerActivity avatarInterface = (IUSAvatarPickerActivity) getIntent().getSerializableExtra("avatar_interface");
        // The shard's finish listener closes this activity, so the activity stays open only as
        // long as the picker does.
        setLifeCycleHandler(new USAvatarPickerShard(this, avatarInterface, new USAvatarPickerShard.OnFinishListener() {

            @Override
            public void onFinish() {
                USAvatarPickerActivity.this.finish();
            }
        }));
        // The lifecycle handler is installed before the host's own onPreCreate runs, so it is
        // already in place for that step.
        super.onPreCreate();
    }
}
