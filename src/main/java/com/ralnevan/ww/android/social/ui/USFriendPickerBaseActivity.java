/*
 * Base for the friend picker's tab activities: each one loads the user's friends into a checkable
 * list and copies every check change into the sets held by the parent USFriendPickerActivity. On
 * each resume it looks up the parent again. If the list is already loaded it rebuilds the check
 * marks from the parent's sets; if not, it fetches the friends behind a progress dialog.
 * selectedCount is rebuilt from both of the parent's sets, so the limit counts picks made on
 * either tab.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.activity.RalnevanListActivity;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.adapter.FriendListAdapter;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.util.ToastHelper;

import java.util.List;

public abstract class USFriendPickerBaseActivity extends RalnevanListActivity {

    /**
     * The parent tab activity, set again on each onResume; its sets hold the shared selection
     * state.
     */
    USFriendPickerActivity pickerParent;
    int maxFriends;
    /**
     * Number of ticked friends, compared with maxFriends when a new box is ticked.
     */
    int selectedCount;
    private String userId;
    private ProgressDialog progressDialog;

    @Override
    protected final void onReady(Bundle savedInstanceState) {
        super.onReady(savedInstanceState);

        // Setup Layout
        setContentView(RalnevanResource.getLayoutId("ralnevan_friends"));
        // get maxFriends from the variable passed in from intent
        maxFriends = getIntent().getIntExtra("maxFriendsToSelect", 10);
        Logger.debug("USFriendPickerBaseActivity", "maxFriendsToSelect=" + maxFriends);

        // Read from the "userId" extra that addTab sets; a missing id is only logged.
        userId = getIntent().getStringExtra("userId");
        if(userId == null || userId.length() == 0)
            Logger.error("USFriendPickerBaseActivity", "No userId in the session.");

        // The picker needs an initialized Ralnevan, so without it this tab closes right away.
        if(!Ralnevan.isInitialized()) {
            Logger.error("USFriendPickerBaseActivity", "Ralnevan is not initialzed, tearing down the friend picker.");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        this.dismissProgress();
        super.onDestroy();
    }

    private void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();

        // The cast holds only while this activity runs as a tab inside USFriendPickerActivity.
        pickerParent = (USFriendPickerActivity) getParent();
        USFriendPickerBaseActivity.this.dismissProgress();
        // A non-null adapter means the friends are already loaded, so only the check marks are
        // refreshed, for example after returning from the other tab, which may have changed the
        // sets.
        FriendListAdapter listAdapter = (FriendListAdapter) this.getListAdapter();
        if(listAdapter != null) {
            syncSelection(listAdapter);
        } else {
            progressDialog = ProgressDialog.show(this, getString(RalnevanResource.getStringId("ralnevan_please_wait")),
                    getString(RalnevanResource.getStringId("ralnevan_loading_data")), true);
            // On success the adapter is built, the listener attached and the check marks restored;
            // on failure a toast is shown and ERROR is broadcast through the parent.
            People.getFriends(userId, 0, 0, new People.IGetFriendsCallback() {

                @Override
                public void onComplete(SimpleAPIStatus status, Error error, List<User> friends, int start, int count) {
                    USFriendPickerBaseActivity.this.dismissProgress();
                    if(status == SimpleAPIStatus.success) {
                        final FriendListAdapter adapter = new FriendListAdapter(USFriendPickerBaseActivity.this,
                                RalnevanResource.getLayoutId("ralnevan_friend_picker_list_item"), friends);

                        FriendListAdapter.OnCheckedChangeListener onCheckedChangedListener = new FriendListAdapter.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                                Logger.debug("USFriendPickerBaseActivity", "maxFriendsToSelect=" + maxFriends +
                                        " noOfSelectedItem=" + selectedCount);
                                // Limit how many friends can be picked
                                // detach the listener so that setChecked(false) does not call back into it
                                if(maxFriends <= selectedCount && isChecked == true) {
                                    adapter.setOnCheckedChangeListener(null);
                                    v.setChecked(false);
                                    adapter.setOnCheckedChangeListener(this); // put it back after setChecked
                                } else {
                                    // Each row view carries its MBUUser as the tag. Users with the
                                    // app go into the selected set, while others go into the
                                    // invited set and their invite key into pendingKeys, so
                                    // unticking removes them from the same sets.
                                    MBUUser user = (MBUUser) v.getTag();
                                    String userId = user.getId();
                                    adapter.getCheckedStates().put(user.getId(), isChecked);

                                    if(isChecked) {
                                        selectedCount++;

                                        if(user.isHasApp()) {
                                            pickerParent.getSelectedUserIds().add(userId);
                                        } else {
                                            pickerParent.getInvitedUserIds().add(userId);
                                            pickerParent.getPendingKeys().add(user.getInviteKey());
                                        }
                                    } else {
                                        selectedCount--;

                                        if(user.isHasApp()) {
                                            pickerParent.getSelectedUserIds().remove(userId);
                                        } else {
                                            pickerParent.getInvitedUserIds().remove(userId);
                                            pickerParent.getPendingKeys().remove(user.getInviteKey());
                                        }
                                    }

                                    // The counter shown by the parent is refreshed after every
                                    // accepted change.
                                    pickerParent.updateFriendsLeftText();
                                }
                            }
                        };
                        adapter.setOnCheckedChangeListener(onCheckedChangedListener);
                        USFriendPickerBaseActivity.this.setListAdapter(adapter);
                        syncSelection(adapter);
                    } else {
                        ToastHelper.makeText(USFriendPickerBaseActivity.this, RalnevanResource.getStringId("ralnevan_friend_retrieve_fail")).show();
                        Logger.warn("USFriendPickerBaseActivity", "friend_retrieve_fail", error);
                        // The failure reaches the caller as an ERROR result through the parent's
                        // broadcast.
                        pickerParent.sendError(USFriendPickerActivity.ResultType.ERROR, error);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the check states and selectedCount from the parent's two sets; for example, 2
     * selected and 1 invited give selectedCount 3 on either tab, even for ids this list does not
     * contain.
     */
    private void syncSelection(FriendListAdapter newAdapter) {
        // reset counters
        selectedCount = 0;

        // reset selection
        newAdapter.getCheckedStates().clear();

        for(String itemId : pickerParent.getSelectedUserIds()) {
            newAdapter.getCheckedStates().put(itemId, true);
            selectedCount++;
        }
        for(String itemId : pickerParent.getInvitedUserIds()) {
            newAdapter.getCheckedStates().put(itemId, true);
            selectedCount++;
        }

        // Redraws the rows so that the restored check states show up.
        newAdapter.notifyDataSetChanged();
    }
}
