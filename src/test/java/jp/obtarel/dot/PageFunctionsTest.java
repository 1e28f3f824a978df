/*
 * Launches Dot and plays the game page's part: nativefn lines go in as console messages and
 * sphybrid links as navigations. Replies come back as javascript: URLs the game WebView loads.
 * GameHost.answer blanks the WebView first so that awaitAnswer waits for the next script, and the
 * callCallback strings are compared exactly, spacing included. The package manager, clipboard,
 * alarms, notifications and a Facebook session opened before launch supply the values the answers
 * reflect.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.Host;

/** The game page's functions that the device and the Facebook SDK answer (nativefn and sphybrid). */
@RunWith(RobolectricTestRunner.class)
public class PageFunctionsTest {
    private static final String GAME_SERVER = "http://127.0.0.1:18090/";
    private ActivityController<Dot> launched;
    /**
     * The launched activity, set by launch() and used by every page call.
     */
    private Dot dot;

    private void launch() {
        launched = GameHost.launch();
        dot = launched.get();
    }

    @After
    public void close() {
        if (launched != null) {
            launched.pause().stop().destroy();
        }
    }

    /**
     * Returns only the callCallback part of the reply script.
     */
    private String answer(String page) {
        return GameHost.answer(dot, page);
    }

    @Test
    public void deviceFunctionsAnswerFromTheDeviceAndActOnIt() {
        launch();
        // clientInfo reports an unknown market and no login, since this boot did no platform
        // login.
        assertEquals("callCallback(1, { \"marketCode\":\"unknown\",\"login\":false});", answer("nativefn:clientInfo{\"callback\":\"1\"}"));
        String store = "market://details?id=com.example.game";
        // Nothing resolves the store intent yet, so canOpen is false; registering a resolver below
        // turns it true.
        assertEquals("callCallback(2, {canOpen:false});", answer("nativefn:canOpenExternalURL{\"url\":\"" + store + "\",\"callback\":\"2\"}"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        shadowOf(dot.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), storeApp);
        assertEquals("callCallback(3, {canOpen:true});", answer("nativefn:canOpenExternalURL{\"url\":\"" + store + "\",\"callback\":\"3\"}"));
        // Each package name given becomes a key, true for Dot's own package and false for one that
        // is not installed.
        assertEquals("callCallback(4, {\"" + dot.getPackageName() + "\":true, \"com.example.none\":false});",
                answer("nativefn:checkInstalled{\"packageName1\":\"" + dot.getPackageName() + "\",\"packageName2\":\"com.example.none\",\"callback\":\"4\"}"));

        // While activity checking is on, starting an intent that nothing resolves throws, so
        // openExternalURL with an unknown scheme must start nothing and return normally.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GameHost.send(dot, "nativefn:openExternalURL{\"url\":\"unknown://game\"}");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertNull(shadowOf(dot).getNextStartedActivity());
        GameHost.send(dot, "nativefn:openExternalURL{\"url\":\"" + store + "\"}");
        assertEquals(store, shadowOf(dot).getNextStartedActivity().getDataString());
        GameHost.send(dot, "nativefn:intentShare{\"text\":\"Play Dot\",\"packageName\":\"com.example.share\"}");
        // The share is wrapped: the started intent carries the targeted share intent in
        // EXTRA_INTENT.
        Intent share = shadowOf(dot).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.share", share.getPackage());
        assertEquals("Play Dot", share.getStringExtra(Intent.EXTRA_TEXT));
        GameHost.send(dot, "nativefn:setPasteboard{\"text\":\"CODE-1\"}");
        assertEquals("CODE-1", ((ClipboardManager) dot.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        GameHost.send(dot, "nativefn:forceLoadPath{\"path\":\"news\"}");
        // The path is appended to the game server's base.
        assertEquals(GAME_SERVER + "news", GameHost.loaded(dot));

        // The community button is found in the game frame, and its visibility follows the page's
        // string flag.
        View communityButton = Host.find(dot.getGameViewController().getFrameView(), WGFImageButton.class);
        GameHost.send(dot, "nativefn:setRalnevanButtonVisible{\"visible\":\"true\"}");
        assertEquals(View.VISIBLE, communityButton.getVisibility());
        GameHost.send(dot, "nativefn:setRalnevanButtonVisible{\"visible\":\"false\"}");
        assertEquals(View.INVISIBLE, communityButton.getVisibility());

        TranslucentGLSurfaceView gameLayer = Host.find(dot.getGameViewController().getFrameView(), TranslucentGLSurfaceView.class);
        MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The game layer ignores touches until the page enables them.
        assertFalse(gameLayer.onTouchEvent(touch));
        GameHost.send(dot, "nativefn:setIsEnableTouchEvent{\"isEnable\":\"true\"}");
        assertTrue(gameLayer.onTouchEvent(touch));

        GameHost.send(dot, "nativefn:exitApplication{\"doConfirm\":\"true\"}");
        assertEquals("Exit", GameHost.alertTitle());
        GameHost.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming Exit moves the task to the back rather than finishing the activity.
        assertTrue(shadowOf(dot).isTaskMovedToBack());
    }

    @Test
    public void aVideoThatCannotPlayEndsAndAnswersThePage() {
        launch();
        // Blanked so awaitAnswer waits for the video's own callback.
        GameHost.webView(dot).loadUrl("about:blank");
        GameHost.send(dot, "nativefn:playVideo{\"file\":\"intro\",\"volume\":\"0.8\",\"callback\":\"5\"}");
        ViewGroup frame = dot.getGameViewController().getFrameView();
        // playVideo appends its surface as the frame's last child.
        SurfaceView video = (SurfaceView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(SurfaceView.class, video.getClass());
        // Creating the surface starts playback. Here the file cannot play, so it ends at once:
        // callback 5 is answered and the surface is removed.
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.getHolder());
        }
        assertEquals("callCallback(5, {});", GameHost.awaitAnswer(dot));
        assertEquals(-1, frame.indexOfChild(video));
        // This time no volume is given, and stopVideo removes the surface straight away, leaving
        // the game layer last again.
        GameHost.send(dot, "nativefn:playVideo{\"file\":\"intro\",\"callback\":\"6\"}");
        assertEquals(SurfaceView.class, frame.getChildAt(frame.getChildCount() - 1).getClass());
        GameHost.send(dot, "nativefn:stopVideo{}");
        assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof TranslucentGLSurfaceView);
    }

    @Test
    public void localNotificationIsScheduledShownOpeningDotAndCancelled() {
        launch();
        AlarmManager alarms = (AlarmManager) dot.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) dot.getSystemService(Context.NOTIFICATION_SERVICE);
        GameHost.send(dot, "nativefn:callLocalNotification{\"text\":\"Energy\",\"title\":\"Dot\",\"message\":\"Energy is full\","
                + "\"badgeNumber\":\"2\",\"id\":\"9\",\"time\":\"60\",\"isRemoveNotify\":\"true\",\"isRemoveAllNotify\":\"false\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Adding 500 before dividing rounds to the nearest second; a trigger 59998 ms ahead gives
        // (59998 + 500) / 1000 = 60.
        assertEquals(60, (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000);

        // The receiver is fed the alarm's saved intent directly, as if the alarm had fired.
        new LocalNotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(alarm.operation).getSavedIntent());
        Notification shown = shadowOf(notifications).getNotification(9);
        assertEquals("Energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
        // badgeNumber 2 becomes the notification's number.
        assertEquals(2, shown.number);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens Dot.
        assertEquals(Dot.class.getName(), opens.getComponent().getClassName());

        GameHost.send(dot, "nativefn:cancelLocalNotification{\"id\":\"9\"}");
        // Cancelling by id removes both the pending alarm and the shown notification.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(9));
    }

    @Test
    public void remoteNotificationSettingIsStoredAndReadBackThroughBothBridges() {
        launch();
        assertEquals("callCallback(1, {\"success\":true});", answer("nativefn:setRemoteNotificationsEnabled{\"enabled\":\"false\",\"callback\":\"1\"}"));
        assertEquals("callCallback(2, {\"success\":true, \"enabled\":false});", answer("nativefn:getRemoteNotificationsEnabled{\"callback\":\"2\"}"));
        // The sphybrid bridge reads the same stored setting: set true here, it reads back true.
        // Only the ending is checked, since the dispatch call comes after an object path.
        assertTrue(answer("sphybrid:///set_remote_notifications_enabled#enable=true&cbid=3")
                .endsWith(".setRemoteNotificationsEnabledCallback.dispatchCompleteEvent(3,null,'null');"));
        assertTrue(answer("sphybrid:///get_remote_notifications_enabled#cbid=4")
                .endsWith(".getRemoteNotificationsEnabledCallback.dispatchCompleteEvent(4,null,'null',true,true);"));
    }

    @Test
    public void facebookFunctionsAnswerFromTheFacebookSession() {
        // The token is not cached anywhere, and the session is made active before launch so that
        // Dot finds it open.
        Session facebook = new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId("000000000000000")
                .setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();
        Date expires = new Date(System.currentTimeMillis() + 3600000L);
        facebook.open(AccessToken.createFromExistingAccessToken("fb-token", expires, null, AccessTokenSource.TEST_USER,
                Arrays.asList("public_profile")), null);
        Session.setActiveSession(facebook);
        launch();
        assertEquals("callCallback(1, {\"success\":true});", answer("nativefn:facebookSessionIsOpened{\"callback\":\"1\"}"));
        assertEquals("callCallback(2, { \"success\":true,\"token\":\"fb-token\"});", answer("nativefn:facebookGetAccessToken{\"callback\":\"2\"}"));
        assertEquals("callCallback(3, { \"success\":true,\"permission\":\"[public_profile]\"});",
                answer("nativefn:facebookGetPermissions{\"callback\":\"3\"}"));
        // The expiry comes back as Date's toString text.
        assertEquals("callCallback(4, { \"success\":true,\"date\":\"" + expires + "\"});", answer("nativefn:facebookGetExpirationDate{\"callback\":\"4\"}"));
        assertEquals("callCallback(5, { \"success\":true});", answer("nativefn:facebookOpenSessionForRead{\"callback\":\"5\"}"));

        GameHost.send(dot, "nativefn:facebookRequestDialog{\"title\":\"Dot\",\"message\":\"Play with me\",\"callback\":\"6\"}");
        WebDialog requests = GameHost.dialog(WebDialog.class);
        WebView page = Host.find(requests.getWindow().getDecorView(), WebView.class);
        // Blanked so the request result can be awaited as the next script.
        GameHost.webView(dot).loadUrl("about:blank");
        // The dialog's success redirect lists the recipients as to[0] and to[1], URL-encoded. The
        // answer joins them as "101,102".
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?request=77&to%5B0%5D=101&to%5B1%5D=102");
        assertEquals("callCallback(6, { \"success\":true,\"result\":\"101,102\"});", GameHost.awaitAnswer(dot));

        GameHost.send(dot, "nativefn:facebookOpenSessionForPublish{\"callback\":\"9\"}");
        // Asking for publish opens the Facebook login activity for result, which leaves callback 9
        // pending.
        assertEquals("com.facebook.LoginActivity", shadowOf(dot).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Closing the session answers the pending publish callback 9 with failure, although the
        // close line itself carries no callback.
        assertEquals("callCallback(9, { \"success\":false});", answer("nativefn:facebookCloseSession{}"));
        assertEquals("callCallback(7, {\"success\":false});", answer("nativefn:facebookSessionIsOpened{\"callback\":\"7\"}"));
        // Once the session is closed, every query answers false.
        assertEquals("callCallback(8, { \"success\":false});", answer("nativefn:facebookGetAccessToken{\"callback\":\"8\"}"));
    }
}
