/*
 * Runs the shared startup sequence for the activity base classes. checkNetworkOnCreate first
 * restores SDK state through RalnevanActivity.ensureInitialized. When the check is enabled and the
 * SDK is initialized, it then tests connectivity. If both pass, it hands control back through
 * IOnCreateCallback.onReady. Without a network, showNoNetworkError reports the error, shows an
 * alert and finishes the activity, so onReady is not reached.
 */
package com.ralnevan.global.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.util.AlertHelper;

@PrivateAPI
public class ActivityNetworkChecker
{
    public void showNoNetworkError(Activity mActivity) {
        // The action is the activity's class name plus ".Result", so a local receiver registered
        // for that activity's results gets the error result and the parcelled network error.
        Intent i = new Intent(mActivity.getClass().getName() + ".Result");
        i.putExtra("resultType", USFriendPickerActivity.ResultType.ERROR);
        i.putExtra("error", (Parcelable)new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
        // An activity embedded in a parent, such as a tab, shows the alert through its parent,
        // since this activity is finished right afterwards.
        Activity context = mActivity.getParent();
        if (context == null) {
            context = mActivity;
        }
        AlertHelper.create(context, RalnevanResource.getString("ralnevan_no_network_message")).show();
        mActivity.finish();
    }

    public final void checkNetworkOnCreate(Activity activity, boolean networkCheckEnabled, Bundle savedInstanceState, IOnCreateCallback completeListener)
    {
        boolean initialized = RalnevanActivity.ensureInitialized(activity, savedInstanceState);
        // False means a restart was launched; returning here keeps onReady from running on state
        // that could not be restored.
        if (!initialized)
        {
            return;
        }
        
        if (networkCheckEnabled)
        {
            // With no saved state on a first launch, ensureInitialized returns true without
            // initializing, so the connectivity test is skipped until the SDK is initialized.
            if (Ralnevan.isInitialized())
            {
                if (!Ralnevan.__private.isNetworkAvailable())
                {
                    showNoNetworkError(activity);
                    return;
                }
            }
        }
        
        completeListener.onReady(savedInstanceState);
    }
    
    @PrivateAPI
    public interface IOnCreateCallback
    {
        public void onReady(Bundle savedInstanceState);
    }
}
