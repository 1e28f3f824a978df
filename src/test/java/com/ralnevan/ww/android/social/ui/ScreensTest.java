/*
 * Drives the SDK's social screens end to end under Robolectric against the social server that Host
 * runs: the friend picker with its friends tab, the avatar picker and account settings, the
 * message queue screen, and a web screen inside a game activity. Each test starts from
 * Host.initializedActivity and creates fresh users through SocialRoutes. It then launches a
 * screen, builds each started activity by hand from the recorded intent, clicks views, and waits
 * with Host.await until callbacks have added enough entries to the shared results list. Tab
 * content activities come from the TabActivities shadow, which keeps one activity per tab id.
 */
package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.webview.ExperienceIds;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.us.android.data.CpiMessage;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.network.util.Credentials;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.SocialRoutes;

/**
 * The SDK screens against the stand-in social server. The picker is a TabActivity: the real
 * tab classes run instead of Robolectric's legacy shadows, and a tab's activity is built as a child
 * of the picker, as LocalActivityManager does on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ScreensTest.RealTabHost.class, ScreensTest.RealTabSpec.class, ScreensTest.RealTabActivity.class,
        ScreensTest.TabActivities.class })
public class ScreensTest {
    // With no @Implementation methods, this shadow lets every TabHost call run the framework's own
    // code.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Likewise empty, so TabSpec's own indicator and content setters run.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Extends ShadowActivity, so helpers such as getNextStartedActivity stay available for the
    // picker while TabActivity's code runs.
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    // Replaces LocalActivityManager's starting and lookup of tab activities. activities maps each
    // tab id to its one built activity, and current holds the id started last.
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        /**
         * The manager being shadowed; its private mParent field holds the activity that hosts the
         * tabs.
         */
        @RealObject
        LocalActivityManager real;
        private final Map<String, Activity> activities = new HashMap<String, Activity>();
        private String current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            // Only the first start of an id builds an activity; later starts of the same id only
            // switch current, so a tab keeps its activity and state.
            if (!activities.containsKey(id)) {
                // The intent's component names the tab class, which is loaded by name and built
                // with that intent, so getIntent() works inside the tab.
                ActivityController<? extends Activity> tab = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
                // The parent is set before start, so anything the tab reaches through getParent
                // during start and resume finds the picker.
                shadowOf(tab.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
                // The tab is stored only after start, postCreate and resume, so it is resumed like
                // a tab on screen.
                activities.put(id, tab.start().postCreate(null).resume().get());
            }
            current = id;
            // The tab's window is returned so TabHost can use its decor view as the tab content.
            return activities.get(id).getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Null until some tab has been started, because current is still null then.
            return activities.get(current);
        }
    }

    // Filled by the callbacks of the screens under test, in callback order; await polls its size,
    // and tests clear it between phases.
    private final List<Object> results = new ArrayList<Object>();

    /** A new user of the social server, logged in as the SDK's session user. */
    private static String logIn(String name, boolean asSessionUser) throws Exception {
        // The user name and email get System.nanoTime() appended, so repeated runs against the
        // same server do not collide.
        SocialRoutes social = SocialRoutes.of(Host.server());
        String id = social.addUser(name + System.nanoTime(), name + System.nanoTime() + "@example.com", "pw", 2).getString("id");
        // The login answer supplies oauth_token, oauth_secret and the user JSON used below.
        JSONObject login = social.login(id, "dot");
        // Only when asSessionUser is true is the SDK session switched to this user; otherwise the
        // user exists only on the server, ready to be a friend.
        if (asSessionUser) {
            // The session's own Credentials object is updated, then passed to update together with
            // the user parsed as MBUUser.
            Credentials credentials = Ralnevan.__private.getSession().getCredentials();
            credentials.setOAuthToken(login.getString("oauth_token"));
            credentials.setOAuthTokenSecret(login.getString("oauth_secret"));
            Ralnevan.__private.getSession().update(credentials, MBUUser.fromJson(login.getJSONObject("user")), null);
        }
        return id;
    }

    // Blocks through Host.await until at least count callback entries have arrived; because tests
    // clear results between phases, count starts again from zero.
    private void await(final int count) {
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return results.size() >= count;
            }
        });
    }

    /** Taps the friend's check box; answers whether it is checked then. */
    private static boolean check(ListView list, String userId) {
        // The row is found by user id, so the test does not depend on the order of the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((User) list.getAdapter().getItem(i)).getId().equals(userId)) {
                // getView with a null convert view builds a fresh row; performClick on its check
                // box runs the picker's listener, so the picker's limit decides the checked state.
                CheckBox box = (CheckBox) list.getAdapter().getView(i, null, list).findViewById(RalnevanResource.getViewId("friendPickerItemCheckBox"));
                box.performClick();
                return box.isChecked();
            }
        }
        // A friend missing from the list fails the test, so a false result means the box is
        // unchecked after the click.
        throw new AssertionError("no friend " + userId);
    }

    @Test
    public void friendPickerReportsChosenAndInvitedFriends() throws Exception {
        Activity host = Host.initializedActivity();
        logIn("ann", true);
        String bob = logIn("bob", false);
        String cy = logIn("cy", false);
        // dee is created with a null email, unlike the users made through logIn.
        String dee = SocialRoutes.of(Host.server()).addUser("dee" + System.nanoTime(), null, "pw", 2).getString("id");
        for (String friend : new String[] { bob, cy, dee }) {
            // The session user invites all three; each invite callback adds its status, and
            // await(3) then clear make sure all invites finish before the picker opens.
            People.__private.sendInvite(friend, new People.__private.IInviteCallback() {
                public void onComplete(SimpleAPIStatus status, Error error) {
                    results.add(status);
                }
            });
        }
        await(3);
        results.clear();

        // The limit passed is 2; the callback adds status, chosen friends and invited friends,
        // which become indexes 0, 1 and 2 below.
        USFriendPickerActivity.openFriendPicker(host, 2, new Service.IOpenFriendPickerCallback() {
            public void onComplete(DismissableAPIStatus status, Error error, List<User> friends, List<User> invited) {
                results.add(status);
                results.add(friends);
                results.add(invited);
            }
        });
        // openFriendPicker starts an intermediate activity, which starts the picker; each is built
        // from the intent its starter recorded.
        Activity intermediate = Robolectric.buildActivity(USFriendPickerIntermediateActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        USFriendPickerActivity picker = Robolectric.buildActivity(USFriendPickerActivity.class,
                shadowOf(intermediate).getNextStartedActivity()).setup().get();
        // The friend list lives in the current tab's ListActivity, reached through the
        // TabActivities shadow.
        final ListView list = ((ListActivity) picker.getLocalActivityManager().getCurrentActivity()).getListView();
        // The list fills from the server asynchronously, and its adapter stays null until then.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // All three invited users are listed.
        assertEquals(3, list.getAdapter().getCount());
        TextView left = (TextView) picker.findViewById(RalnevanResource.getViewId("friendPickerFriendsLeftTextView"));
        // bob (has the app) and dee (has not) fill the limit of 2; cy is refused
        assertTrue(check(list, bob));
        assertTrue(check(list, dee));
        assertFalse(check(list, cy));
        // After two picks the friends-left text shows the resource string with 0 in place of
        // __numFriends__.
        assertEquals(RalnevanResource.getString("ralnevan_friends_left").replace("__numFriends__", "0"), left.getText().toString());

        // Confirming sends status, friends and invited to the callback, which await(3) waits for.
        picker.findViewById(RalnevanResource.getViewId("friendPickerConfirmButton")).performClick();
        await(3);
        assertEquals(DismissableAPIStatus.success, results.get(0));
        // bob, who has the app, is the only entry among the friends; dee, who has not, is the only
        // entry among the invited.
        assertEquals(bob, ((List<User>) results.get(1)).get(0).getId());
        assertEquals(1, ((List<User>) results.get(1)).size());
        assertEquals(dee, ((List<User>) results.get(2)).get(0).getId());
        assertEquals(1, ((List<User>) results.get(2)).size());
        // The toast may appear after the callback, so it gets a wait of its own.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(RalnevanResource.getString("ralnevan_invite_sent"), ShadowToast.getTextOfLatestToast());
        // Confirming finishes both the picker and the intermediate activity.
        assertTrue(picker.isFinishing() && intermediate.isFinishing());
    }

    @Test
    public void avatarPickerUploadsThePickedImageAndSettingsUpdateTheUser() throws Exception {
        Activity host = Host.initializedActivity();
        final String me = logIn("eve", true);
        // The callback adds the error and then the URL, so a null at index 0 means the upload
        // succeeded.
        USUserSettings.showAvatarPicker(host, new USUserSettings.UrlCallback() {
            public void onComplete(Error error, String url) {
                results.add(error);
                results.add(url);
            }
        });
        USAvatarPickerActivity picker = Robolectric.buildActivity(USAvatarPickerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The picker shows its choice dialog asynchronously; the test waits until that dialog is
        // the latest alert.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RalnevanResource.getString("ralnevan_avatar_choose_picture"), choices.getListView().getAdapter().getItem(0));
        // Item 0 is the choose-picture entry; clicking it starts an ACTION_GET_CONTENT intent.
        shadowOf(choices).clickOnItem(0);
        Intent gallery = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A small file in the picker's cache directory serves as the picked image, and its file
        // URI is returned as the gallery's result.
        File image = new File(picker.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(image);
        out.write("image".getBytes());
        out.close();
        // receiveResult hands the gallery's answer to the picker's onActivityResult, and the
        // upload and callback follow from there.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        await(2);
        assertNull(results.get(0));
        // The server stores the avatar under the user's id, so the URL ends in
        // /assets/avatars/<id>.jpg; the message argument shows the real URL if the check fails.
        assertTrue((String) results.get(1), ((String) results.get(1)).endsWith("/assets/avatars/" + me + ".jpg"));
        assertTrue(picker.isFinishing());

        results.clear();
        // Profile and settings saves are both issued before waiting; each adds only its error, and
        // await(2) waits for both before the user is fetched.
        USUserSettings.saveAccountProfile("Eve", "Lee", "hi", new USUserSettings.ISaveAccountProfileCallback() {
            public void onComplete(Error error, User user) {
                results.add(error);
            }
        });
        USUserSettings.saveAccountSettings("eve@example.org", "secret", true, new USUserSettings.ISaveAccountSettingsCallback() {
            public void onComplete(Error error, User user) {
                results.add(error);
            }
        });
        await(2);
        // The user is read back from the server rather than from the session, so the fields
        // checked below prove that the saves reached the server.
        People.getUser(me, new People.IGetUserCallback() {
            public void onComplete(SimpleAPIStatus status, Error error, User user) {
                results.add(user);
            }
        });
        await(3);
        MBUUser onServer = (MBUUser) results.get(2);
        // Both saves returned no error, and the server holds the new first name and email; opt-in
        // true shows as isOptIn.
        assertEquals(Arrays.asList(null, null, "Eve", "eve@example.org"),
                Arrays.asList(results.get(0), results.get(1), onServer.getFirstName(), onServer.getEmail()));
        assertTrue(onServer.isOptIn());

        // an address the server refuses: 422, and the session's user keeps the accepted one
        results.clear();
        // An email the server refuses; the callback gets an Error with code 422.
        USUserSettings.saveAccountSettings("no-address", null, false, new USUserSettings.ISaveAccountSettingsCallback() {
            public void onComplete(Error error, User user) {
                results.add(error);
            }
        });
        await(1);
        assertEquals(422, ((Error) results.get(0)).getCode());
        // The failed save leaves the session user with the last accepted email.
        assertEquals("eve@example.org", ((MBUUser) Ralnevan.__private.getSession().getCurrentUser()).getEmail());
    }

    @Test
    public void messageQueueShowsSystemThenCpiMessages() throws Exception {
        Activity host = Host.initializedActivity();
        logIn("fay", true);
        // The CpiMessage fields are set by reflection, by field name: an id unique per run, title,
        // text, gameId and the two button labels.
        CpiMessage cpi = new CpiMessage();
        String[][] fields = { { "id", "cpi-" + System.nanoTime() }, { "title", "Try Dot" }, { "text", "Another game" },
                { "gameId", "dot" }, { "acceptLabel", "Get it" }, { "declineLabel", "No thanks" } };
        for (String[] field : fields) {
            ReflectionHelpers.setField(cpi, field[0], field[1]);
        }
        // The system message is enqueued first; the CPI message enqueued right after joins the
        // same screen, as the null check for a second started activity shows.
        MessageQueueController.getInstance().enqueue(host, SystemMessage.fromJSON(new JSONObject().put("title", "News").put("text", "Hello")));
        MessageQueueController.getInstance().enqueue(host, cpi);
        // one screen shows both
        USMessageQueueActivity queue = Robolectric.buildActivity(USMessageQueueActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertNull(shadowOf(host).getNextStartedActivity());
        // pings is the server's list of reported message events; its size before the dialogs marks
        // where the new entries start.
        final List<JSONObject> pings = SocialRoutes.of(Host.server()).pings;
        int pinged = pings.size();

        final AlertDialog system = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(system).getTitle());
        // The positive button on the system message moves the queue on, and a new alert replaces
        // it.
        system.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != system;
            }
        });
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try Dot", shadowOf(offer).getTitle());
        // Declining the CPI offer leads to two pings, display then dismiss, and finishes the queue
        // screen.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return pings.size() == pinged + 2;
            }
        });
        assertEquals("display", pings.get(pinged).getString("event"));
        assertEquals("dismiss", pings.get(pinged + 1).getString("event"));
        assertTrue(queue.isFinishing());

        // the emptied queue shows later messages on a new screen
        MessageQueueController.getInstance().enqueue(host, SystemMessage.fromJSON(new JSONObject().put("title", "Later")));
        // Once the queue screen has finished, a new enqueue starts a new activity, which shows
        // "Later".
        final USMessageQueueActivity later = Robolectric.buildActivity(USMessageQueueActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("Later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return later.isFinishing();
            }
        });

        // a screen turned while its alert shows goes on with the queue
        MessageQueueController.getInstance().enqueue(host, SystemMessage.fromJSON(new JSONObject().put("title", "Turned")));
        // Two messages are queued, so one is still waiting while the first alert shows.
        MessageQueueController.getInstance().enqueue(host, SystemMessage.fromJSON(new JSONObject().put("title", "After")));
        final ActivityController<USMessageQueueActivity> turned = Robolectric.buildActivity(USMessageQueueActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        assertEquals("Turned", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // recreate destroys and rebuilds the activity as a configuration change does; the rebuilt
        // screen moves on to "After" rather than showing "Turned" again.
        turned.recreate();
        assertEquals("After", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Confirming the last message empties the queue; turned.get() now returns the rebuilt
        // instance, which is the one expected to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return turned.get().isFinishing();
            }
        });
    }

    /** A game activity that runs SDK screens inside itself, through its life-cycle emitter. */
    public static class EmbeddingActivity extends FragmentActivity {
    }

    @Test
    public void webScreenInAnActivityWithAnEmitterShowsItsPageAndGivesOneResult() throws Exception {
        Host.initializedActivity();
        // The game activity is built through setup; the emitter is created on it so SDK screens
        // can follow its life cycle.
        Activity game = Robolectric.buildActivity(EmbeddingActivity.class).setup().get();
        ActivityLifeCycleEmitter emitter = new ActivityLifeCycleEmitter(game);
        final List<String> broadcasts = new ArrayList<String>();
        // Each result broadcast carries a responseId and an "array" extra; the receiver records
        // "responseId firstElement", so each expected string checks both.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("responseId") + " " + intent.getStringArrayListExtra("array").get(0));
            }
        }, new IntentFilter(RalnevanWebViewActivityShard.getResultAction()));
        // The config picks the NEED_MOBACOIN experience with option ITEM_COST "60"; both launches
        // below use it.
        RalnevanWebViewConfig config = new RalnevanWebViewConfig().setExperienceId(ExperienceIds.NEED_MOBACOIN)
                .setOptions(new JSONObject().put("ITEM_COST", "60"));

        // Without network: the error is the one result.
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored right after the launch.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With a null active network, launch finds no connection and broadcasts its error as the
        // single result.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RalnevanWebViewActivity.launch(game, config, "offline");
        // Restored immediately, so only the first launch sees no network.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return !broadcasts.isEmpty();
            }
        });
        // Idling the main looper runs any posted tasks, so a second, late broadcast would be in
        // the list before the assertion.
        ShadowLooper.idleMainLooper();
        assertEquals("[offline 1]", broadcasts.toString());
        // The user leaves the game: the ended screen no longer listens to its activity.
        emitter.onSaveInstanceState(new Bundle());

        // The page shows; the user backs out of it: one dismiss.
        broadcasts.clear();
        RalnevanWebViewActivity.launch(game, config, "online");
        // Host.loadedWebScreen gives the WebView of the screen once its page has loaded.
        WebView page = Host.loadedWebScreen();
        Dialog screen = null;
        // The screen is the showing dialog whose decor view holds that WebView; older dialogs may
        // remain in the shown list.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && Host.find(shown.getWindow().getDecorView(), WebView.class) == page) {
                screen = shown;
            }
        }
        // cancel acts as the user backing out, which gives the one "online" broadcast.
        screen.cancel();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return !broadcasts.isEmpty();
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("[online 2]", broadcasts.toString());
    }
}
