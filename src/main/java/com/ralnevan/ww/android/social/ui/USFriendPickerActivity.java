/*
 * Runs a two-tab friend picker and reports what was picked through local broadcasts.
 * openFriendPicker registers a receiver keyed to a random request id, then starts
 * USFriendPickerIntermediateActivity or shows a USFriendPickerShard in the caller. This activity
 * owns three selection sets, and its tab activities, subclasses of USFriendPickerBaseActivity,
 * reach them through getParent and add or remove ids as boxes are ticked. On confirm it sends
 * invites to users without the app, broadcasts COMPLETE with both id lists, and it broadcasts
 * DISMISS whenever it is destroyed. The receiver handles only the first broadcast carrying its id
 * and turns the ids into User objects for the caller's callback.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.activity.RalnevanTabActivity;
import com.ralnevan.global.android.util.Holder;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.ww.android.util.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class USFriendPickerActivity extends RalnevanTabActivity {

    /**
     * Sent in the "resultType" extra; the receiver in openFriendPicker maps each value to a
     * DismissableAPIStatus.
     */
    public enum ResultType {
        COMPLETE, ERROR, DISMISS
    };

    private static String logTag = "USFriendPickerActivity";

    /**
     * Limit on selected plus invited friends, read from the "maxFriendsToSelect" extra with a
     * default of 10.
     */
    private int maxFriends;
    private String userId;
    /**
     * Copied into every result broadcast so that the receiver can match results to its own
     * request.
     */
    private String responseId;
    /**
     * Ids of ticked users that have the app; filled and emptied by the tab activities.
     */
    private Set<String> selectedUserIds;
    /**
     * Ids of ticked users without the app; each one is sent an invite when the picker is
     * confirmed.
     */
    private Set<String> invitedUserIds;
    /**
     * Invite keys of the users in invitedUserIds, kept in step by the tab activities; this class
     * only creates the set and hands it out.
     */
    private Set<String> pendingKeys;
    TextView friendsLeftText;
    Ralnevan ralnevan;

    @Override
    protected final void onReady(Bundle savedInstanceState) {
        super.onReady(savedInstanceState);

        // Setup layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(RalnevanResource.getLayoutId("ralnevan_friend_picker"));

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.windowAnimations = RalnevanResource.getStyleId("Ralnevan.switchBackDialogAnimation");
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        ralnevan = Ralnevan.getInstance();
        
        // The sets must exist before updateFriendsLeftText below reads their sizes, and before the
        // tabs read them through the getters.
        resetSelections();

        // get maxFriends from the variable passed in from intent
        maxFriends = getIntent().getIntExtra("maxFriendsToSelect", 10);
        Logger.debug(logTag, "maxFriendsToSelect=" + maxFriends);

        userId = getIntent().getStringExtra("userId");

        responseId = getIntent().getStringExtra("responseId");

        TextView tx = (TextView) findViewById(RalnevanResource.getViewId("friendPickerChooseUpToTextView"));
        String template = RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_choose_up_to"));
        // Every occurrence of "__max__" in the string resource is replaced by the limit, so a
        // limit of 10 puts "10" in its place.
        tx.setText(template.replaceAll("__max__", "" + maxFriends));

        // friends left text
        friendsLeftText = (TextView) findViewById(RalnevanResource.getViewId("friendPickerFriendsLeftTextView"));
        updateFriendsLeftText();

        // setup tabs
        addTab(USFriendPickerRalnevanFriendsActivity.class, getTabHost(),
                "ralnevan_friends", getString(RalnevanResource.getStringId("ralnevan_friends")));
        addTab(USFriendPickerCurrentGameActivity.class, getTabHost(),
                "current_game", getString(RalnevanResource.getStringId("ralnevan_current_game")));

        // Switching tabs refreshes the counter and moves the highlight to the new tab.
        getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateFriendsLeftText();
                updateTabHighlight();
            }
        });
        getTabHost().setCurrentTab(0);
        updateTabHighlight();

        try {
            Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("FRIENDPICKERSHOW"));
        } catch(IEventReporter.EventReportException e) {
            Logger.error(logTag, "Error reporting FriendPickerEvent: " + e);
        }

        final USFriendPickerActivity picker = this;
        Button doneButton = (Button) findViewById(RalnevanResource.getViewId("friendPickerConfirmButton"));
        // Confirm handler: sends the invites, reports the pick, broadcasts COMPLETE, clears the
        // selection and closes the picker.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sets are copied into lists because the result extras must be ArrayLists, and
                // because resetSelections below replaces the sets.
                ArrayList<String> selectedFriendUserIds = new ArrayList<String>();
                for(String selectedUserId : selectedUserIds)
                    selectedFriendUserIds.add(selectedUserId);

                ArrayList<String> invitedFriendUserIds = new ArrayList<String>();
                for(String invitedUserId : invitedUserIds)
                    invitedFriendUserIds.add(invitedUserId);

                // Each invite is sent on its own, and its callback shows a toast on this activity
                // whenever the call completes. An exception from one invite is only logged, so the
                // remaining invites are still sent.
                for(String toId : invitedFriendUserIds) {
                    try {
                        People.__private.sendInvite(toId, new People.__private.IInviteCallback() {
                            @Override
                            public void onComplete(SimpleAPIStatus status, Error e) {
                                if(status == SimpleAPIStatus.success)
                                    ToastHelper.makeText(picker, RalnevanResource.getStringId("ralnevan_invite_sent")).show();
                                else {
                                    String error = getString(RalnevanResource.getStringId("ralnevan_invite_error"));
                                    if(e != null)
                                        error += e.getLocalizedDescription();
                                    ToastHelper.makeText(picker, error).show();
                                }
                            }
                        });
                    } catch(Exception e) {
                        Logger.warn(logTag, e.getMessage(), e);
                    }
                }

                try {
                    // The reported count covers only friends who have the app, not the invited
                    // ones.
                    Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("FRIENDPICKERPICK", selectedFriendUserIds.size()));
                } catch(IEventReporter.EventReportException e) {
                    Logger.error(logTag, "Error reporting FriendPickerEvent: " + e);
                }

                HashMap<String, ArrayList<String>> data = new HashMap<String, ArrayList<String>>();
                data.put("selectedFriendUserIds", selectedFriendUserIds);
                data.put("invitedFriendUserIds", invitedFriendUserIds);
                // COMPLETE goes out before finish; the DISMISS that onDestroy sends later reaches
                // no receiver for this request, because that receiver unregisters on its first
                // match.
                sendResult(USFriendPickerActivity.ResultType.COMPLETE, data);
                // The lists were copied above, so clearing the selection here does not change the
                // data just broadcast.
                resetSelections();

                finish();
            }
        });
    }

    /**
     * Adds a tab whose content is an activity of class cls and passes it the limit and the user
     * id, which USFriendPickerBaseActivity.onReady reads back.
     */
    private void addTab(Class<?> cls, TabHost tabHost, String tag, String label) {
        Intent tabIntent = new Intent().setClass(this, cls);
        tabIntent.putExtra("maxFriendsToSelect", maxFriends);
        tabIntent.putExtra("userId", userId);

        // The indicator layout must inflate to a TextView, since both this method and
        // updateTabHighlight cast it to one.
        TextView tabItem = (TextView)getLayoutInflater().inflate(
                RalnevanResource.getLayoutId("ralnevan_friend_picker_tab_indicator"),
                getTabWidget(), false);
        tabItem.setText(label);
        tabItem.setTextColor(Color.parseColor("#ffffff"));
        tabHost.addTab(tabHost.newTabSpec(tag)
                .setIndicator(tabItem)
                .setContent(tabIntent));
    }

    /**
     * Sets every indicator to grey normal text, then makes the current one white and bold.
     */
    final void updateTabHighlight() {
        TabHost tabHost = getTabHost();
        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); ++i) {
            TextView itemView = (TextView) tabHost.getTabWidget().getChildAt(i);
            itemView.setTextColor(Color.parseColor("#DDDDDD"));
            itemView.setTypeface(null, Typeface.NORMAL);
        }
        TextView currentTab = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab());
        currentTab.setTextColor(Color.parseColor("#ffffff"));
        currentTab.setTypeface(null, Typeface.BOLD);
    }

    @Override
    protected void onDestroy() {
        try {
            Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("FRIENDPICKERHIDE"));
        } catch(IEventReporter.EventReportException e) {
            Logger.error(logTag, "Error reporting FriendPickerEvent: " + e);
        }
        
        // Sent on every destroy; when the picker closes without a confirm, this is the only result
        // the caller receives.
        sendResult(USFriendPickerActivity.ResultType.DISMISS, null);
        
        super.onDestroy();
    }

    /**
     * Returns the live set rather than a copy; the tab activities change it directly.
     */
    public final Set<String> getSelectedUserIds() {
        return selectedUserIds;
    }

    public final void updateFriendsLeftText() {
        // For example, a limit of 10 with 3 selected and 2 invited shows 5.
        int alreadySelectedCount = selectedUserIds.size() + invitedUserIds.size();
        int friendLeft = maxFriends - alreadySelectedCount;
        friendsLeftText.setText(RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_friends_left")).replaceAll("__numFriends__", "" + friendLeft));
    }

    public final Set<String> getInvitedUserIds() {
        return invitedUserIds;
    }

    /**
     * The sets are replaced rather than cleared, so a set obtained earlier from a getter keeps its
     * old contents.
     */
    public final void resetSelections() {
    	selectedUserIds = new HashSet<String>();
    	invitedUserIds = new HashSet<String>();
    	pendingKeys = new HashSet<String>();
    }

    public final Set<String> getPendingKeys() {
    	return pendingKeys;
    }

    public static String getResultAction() {
        return "com.ralnevan.ww.android.social.ui.USFriendPickerActivity";
    }

    /**
     * Helper method to send the result back
     */
    public final void sendResult(ResultType resultType, HashMap<String, ArrayList<String>> data) {
        // Each key of data becomes a string-list extra, so COMPLETE carries
        // "selectedFriendUserIds" and "invitedFriendUserIds"; with null data, as for DISMISS, only
        // responseId and resultType are sent.
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(Ralnevan.__private.getContext());
        Intent intent = new Intent("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result");
        if(data != null) {
            for(String key : data.keySet()) {
                intent.putStringArrayListExtra(key, data.get(key));
            }
        }
        intent.putExtra("responseId", this.responseId);
        intent.putExtra("resultType", resultType);
        instance.sendBroadcast(intent);
    }

    /**
     * Helper method to send error back
     */
    public final void sendError(ResultType resultType, Parcelable error) {
        // Uses the same action and id extras as sendResult, plus the Parcelable error, which the
        // receiver casts back to Error in its ERROR case.
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(Ralnevan.__private.getContext());
        Intent intent = new Intent("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result");
        intent.putExtra("responseId", this.responseId);
        intent.putExtra("resultType", resultType);
        intent.putExtra("error", error);
        instance.sendBroadcast(intent);
    }

    public static void openFriendPicker(final Activity activity, final int maxFriends, final Service.IOpenFriendPickerCallback callback) {
        // Needs a session with a user, because the id is read right away and passed on to the
        // picker.
        final String id = Ralnevan.__private.getSession().getUser().getId();
        // The random request id binds this call's receiver to the picker it opens, so two pickers
        // open at once do not take each other's results.
        final String requestId = UUID.randomUUID().toString();

        // the picker broadcasts its result; receive it here and pass it on to the callback
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnevan.ww.android.social.ui.USFriendPickerActivity.Result");
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                // Broadcasts carrying another request id are ignored, and the receiver stays
                // registered until its own result arrives.
                String responseId = (String) data.getExtras().get("responseId");
                final ResultType type = (USFriendPickerActivity.ResultType) data.getExtras().get("resultType");
                if(responseId != null && responseId.equals(requestId)) {
                    // Unregistering on the first match lets exactly one result per call reach the
                    // callback.
                    LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).unregisterReceiver(this);
                    // The callback always runs on the caller activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch(type) {
                            case COMPLETE:
                                // COMPLETE carries only ids. Both lists are merged for a single
                                // People.getUsers call, and the returned users are split again: a
                                // user whose id is in the selected list counts as a friend, and
                                // any other user counts as invited. For example, selected [a] and
                                // invited [b] lead to getUsers([a, b]), which yields friends [a]
                                // and invited [b].
                                final List<String> selectedUserIds = data.getStringArrayListExtra("selectedFriendUserIds");
                                final ArrayList<String> invitedUserIds = data.getStringArrayListExtra("invitedFriendUserIds");

                                // convert user ids into friends and invited friends
                                People.IGetUsersCallback userCallback = new People.IGetUsersCallback() {
                                    @Override
                                    public void onComplete(SimpleAPIStatus status, Error error, List<User> users) {
                                        switch(status) {
                                            case success: {
                                                ArrayList<User> friends = new ArrayList<User>();
                                                ArrayList<User> invited = new ArrayList<User>();
                                                Iterator<User> i = users.iterator();
                                                while(i.hasNext()) {
                                                    User u = i.next();
                                                    if(selectedUserIds.contains(u.getId())) {
                                                        friends.add(u);
                                                    } else {
                                                        invited.add(u);
                                                    }
                                                }
                                                callback.onComplete(DismissableAPIStatus.success, null, friends, invited);
                                                break;
                                            }
                                            case error: {
                                                callback.onComplete(DismissableAPIStatus.error, error, null, null);
                                            }
                                        }
                                    };
                                };
                                ArrayList<String> userIds = new ArrayList<String>();
                                userIds.addAll(selectedUserIds);
                                userIds.addAll(invitedUserIds);
                                People.getUsers(userIds, userCallback);
                                break;
                            case DISMISS:
                                callback.onComplete(DismissableAPIStatus.dismiss, null, null, null);
                                break;
                            case ERROR:
                                // This is the error that sendError put into the broadcast.
                                Error e = (Error)data.getExtras().get("error");
                                callback.onComplete(DismissableAPIStatus.error, e, null, null);
                                break;
                            }
                        }
                    });
                }
            }
        };
        LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(receiver, filter);

        ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        // Without an emitter, the picker runs in USFriendPickerIntermediateActivity; the lowercase
        // extra keys here are the ones its onPreCreate reads.
        if(emitter == null) {
            activity.startActivity(new Intent(activity, USFriendPickerIntermediateActivity.class).putExtra("userid", id)
                    .putExtra("responseid", requestId).putExtra("maxfriends", maxFriends));
        } else {
            // The finish listener needs the shard, which does not exist yet while the listener is
            // being built, so it reads the shard through this holder; holder.value is filled in
            // right after construction.
            final Holder<USFriendPickerShard> holder = new Holder<USFriendPickerShard>(null);
            // if a shard host is present
            USFriendPickerShard shard = new USFriendPickerShard(activity, id, maxFriends, requestId, new USFriendPickerShard.OnFinishListener() {

                @Override
                public void onFinish() {
                    // Once finished, the shard is removed from the emitter so it stops receiving
                    // the caller's lifecycle events.
                    emitter.removeListener(holder.value);
                }

            });
            holder.value = shard;
            shard.show();
            emitter.addListener(shard);
        }
    }
}
