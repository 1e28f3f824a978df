/*
 * Robolectric tests that drive the Dot activity through GameHost's launch helpers and check what
 * the game WebView loaded last, which alerts are shown, and what the local server received. Each
 * test keeps its controller in launched, and close() resets the server's route switches, dismisses
 * any open platform screen and tears the activity down, so the next test starts fresh. Login tests
 * first set the tutorial_end cookie so the boot stops at the platform login screen. They then play
 * that screen's part with GameHost.login and wait for the page to load. Timers are checked by
 * advancing the main looper's clock.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ads.TrackingReceiver;
import com.ralnevan.ww.android.ui.mobageweb.WebDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformProxy;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.GameRoutes;
import standin.Host;

/** Dot's start, lifecycle, boot modes, platform login with the game session, and logout. */
@RunWith(RobolectricTestRunner.class)
public class DotTest {
    /**
     * Base of the local game server; the start page, the sandbox path and the cookies are all
     * checked against it.
     */
    private static final String GAME_SERVER = "http://127.0.0.1:18090/";
    /**
     * A test that destroys the activity itself sets this to null so close() does not tear it down
     * a second time.
     */
    private ActivityController<Dot> launched;

    @After
    public void close() {
        // These static route switches outlive a test in the same JVM, so they are cleared before
        // the next one.
        GameRoutes.maintenance = false;
        GameRoutes.notJson = false;
        // The open platform screen is closed before the activity goes, because the SDK keeps only
        // one open at a time.
        GameHost.closeScreens();
        if (launched != null) {
            launched.pause().stop().destroy();
        }
    }

    private Dot launchAfterTheTutorial() {
        // With tutorial_end=1 set before launch, the boot waits for the platform login instead of
        // loading the start page at once, which is why the login tests see nothing loaded before
        // GameHost.login.
        CookieManager.getInstance().setCookie(GAME_SERVER, "tutorial_end=1");
        launched = GameHost.launch();
        return launched.get();
    }

    /** The game server's page as the WebView gets it with its cookies. */
    private static String pageWithTheWebViewsCookies(String url) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        // The request carries the cookie header CookieManager holds for the URL, so the server's
        // reply shows which session the WebView would present.
        get.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        try (InputStream in = get.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The analytics events of the id the server received. */
    private static int count(String evid) {
        int count = 0;
        // The list is locked while it is iterated, since the server may append events at the same
        // time.
        synchronized (Host.server().events) {
            for (JSONObject event : Host.server().events) {
                count += evid.equals(event.optString("evid")) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void launchShowsTheSplashBootsAndLoadsTheStartPageFromTheGameServer() {
        // create() stops before visible(), so the posted boot has not run: the splash is attached
        // and nothing is loaded yet.
        launched = GameHost.create();
        Dot dot = launched.get();
        assertNotNull(dot.gameSplash.getView().getParent());
        launched.visible();
        // Idling runs the posted boot, which starts the proxy, initialises the platform and loads
        // the start page.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CProxyManager.isRunning());
        assertTrue(PlatformProxy.isInitialized());
        assertEquals(GAME_SERVER + "start", GameHost.loaded(dot));
        assertTrue(GameHost.webView(dot).getSettings().getUserAgentString().endsWith("\"cproxy\":true}"));
        assertTrue(CookieManager.getInstance().getCookie(GAME_SERVER).contains("client_os=android"));
        // The page's showGameView console line is what detaches the splash.
        GameHost.send(dot, "nativefn:showGameView{}");
        assertNull(dot.gameSplash.getView().getParent());
    }

    @Test
    public void aPageLoadingForTwoMinutesShowsTheConnectionErrorOnceItsOwnTimeIsUp() {
        launched = GameHost.launch();
        WebView page = GameHost.webView(launched.get());
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, GAME_SERVER + "start", null);
        client.onPageFinished(page, GAME_SERVER + "start");
        // Finishing the first load stopped its timer, so this idle minute does not count toward
        // the timeout. The timer restarts with the second load: 90 s later there is still no
        // alert, and after 30 s more, 120 s in all, the connection error appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        client.onPageStarted(page, GAME_SERVER + "start", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertNull(GameHost.alertTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("We're not able to connect", GameHost.alertTitle());
    }

    @Test
    public void lifecycleReachesTheSdkTrackingProxyEngineAndPage() {
        launched = GameHost.launch();
        Dot dot = launched.get();
        // Cleared so that only this test's lifecycle calls are compared at the end.
        TrackingReceiver.events.clear();
        // Server events pile up across tests, so the test compares against a baseline count rather
        // than zero.
        int ends = count("SESSIONEND");
        launched.pause();
        assertTrue(GameHost.loaded(dot).contains("androidApplicationBackground"));
        assertTrue(Cocos2dxHelper.sPaused);
        // The session-end event reaches the server asynchronously, so the test waits for it
        // instead of asserting at once.
        GameHost.await(() -> count("SESSIONEND") > ends);
        launched.stop();
        assertFalse(CProxyManager.isRunning());
        int starts = count("SESSIONSTART");
        launched.restart().resume();
        assertTrue(CProxyManager.isRunning());
        assertFalse(Cocos2dxHelper.sPaused);
        assertTrue(GameHost.loaded(dot).contains("androidApplicationForeground"));
        GameHost.await(() -> count("SESSIONSTART") > starts);
        launched.pause().stop().destroy();
        // Teardown is done here so the destroy effects can be checked, and nulling launched stops
        // close() from repeating it.
        launched = null;
        assertTrue(Cocos2dxHelper.sEnded);
        assertNull(dot.getGameViewController());
        assertEquals(Arrays.asList("onPause Dot", "onStop Dot", "onRestart Dot", "onStart Dot", "onResume Dot", "onPause Dot",
                "onStop Dot", "onDestroy Dot"), TrackingReceiver.events);
    }

    @Test
    public void bootModeChosenInTheSelectorIsBooted() throws Exception {
        launched = GameHost.launch();
        Dot dot = launched.get();
        ActivityController<BootModeSelector> selector = Robolectric.buildActivity(BootModeSelector.class).setup();
        AlertDialog chooser = GameHost.dialog(AlertDialog.class);
        // Item 1 of the selector's list is the sandbox mode chosen below.
        assertEquals("sandbox_dot", chooser.getListView().getAdapter().getItem(1));
        shadowOf(chooser).clickOnItem(1);
        assertTrue(selector.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector.get()).getResultCode());
        File stored = new File(dot.getDir("localstorage", Context.MODE_PRIVATE), "production.localstorage");
        // A production local-storage file placed before the result is handed back shows that
        // booting another mode deletes the stored data.
        assertTrue(stored.createNewFile());
        // The selector's OK result and its intent are handed to Dot as an activity result, which
        // reboots into the sandbox start page.
        shadowOf(dot).callOnActivityResult(8007, Activity.RESULT_OK, shadowOf(selector.get()).getResultIntent());
        assertEquals(GAME_SERVER + "sandbox/start", GameHost.loaded(dot));
        assertFalse(stored.exists());

        // A cancelled result does not boot; Dot opens the selector again for a result.
        shadowOf(dot).callOnActivityResult(8007, Activity.RESULT_CANCELED, null);
        Intent reopened = shadowOf(dot).getNextStartedActivityForResult().intent;
        assertEquals(BootModeSelector.class.getName(), reopened.getComponent().getClassName());
    }

    @Test
    public void afterTheTutorialTheBootLogsInToThePlatformAndLoadsThePageWithTheGameSession() throws Exception {
        Dot dot = launchAfterTheTutorial();
        // Nothing is loaded until the platform login completes.
        assertNull(GameHost.loaded(dot));
        String userId = GameHost.login();
        GameHost.await(() -> GameHost.loaded(dot) != null);
        assertEquals(GAME_SERVER + "start", GameHost.loaded(dot));
        // The server greets the logged-in user by id, which shows that the game session cookie
        // reached the WebView's cookie store.
        assertTrue(pageWithTheWebViewsCookies(GameHost.loaded(dot)).contains("Welcome, player " + userId + "<"));
    }

    @Test
    public void inMaintenanceTheGameBootsWithoutThePlatform() throws Exception {
        GameRoutes.maintenance = true;
        Dot dot = launchAfterTheTutorial();
        GameHost.login();
        GameHost.await(() -> GameHost.loaded(dot) != null);
        assertEquals(GAME_SERVER + "start", GameHost.loaded(dot));
        assertTrue(pageWithTheWebViewsCookies(GameHost.loaded(dot)).contains("Welcome, guest"));
        // Four minutes runs past the two-minute page timer without reaching the five-minute login
        // timeout, so any late alert from the skipped login would show here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertNull(GameHost.alertTitle());
    }

    @Test
    public void aTokenAnswerThatIsNotJsonShowsTheNetworkError() throws Exception {
        GameRoutes.notJson = true;
        Dot dot = launchAfterTheTutorial();
        GameHost.login();
        GameHost.await(() -> "Network error".equals(GameHost.alertTitle()));
        // A token answer that is not JSON stops the boot, so no page is ever loaded.
        assertNull(GameHost.loaded(dot));
    }

    @Test
    public void withoutNetworkTheLoginShowsTheNetworkErrorWhoseOkRetries() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Dot dot = launchAfterTheTutorial();
        assertEquals("Network error", GameHost.alertTitle());
        // Without a network the login screen is never opened; only the alert appears.
        assertNull(GameHost.dialog(WebDialog.class));
        // The network is restored before OK is pressed so the retry finds it and opens the login
        // screen.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        GameHost.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(GameHost.dialog(WebDialog.class));
        assertNull(GameHost.loaded(dot));
    }

    @Test
    public void aLoginLeftOpenForFiveMinutesShowsTheLoginTimeout() {
        launchAfterTheTutorial();
        assertNotNull(GameHost.dialog(WebDialog.class));
        // The login screen is left untouched until its five-minute limit runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("Login timed out", GameHost.alertTitle());
    }

    @Test
    public void logoutFromThePageForgetsTheSessionAndRebootsWithoutThePlatform() throws Exception {
        Dot dot = launchAfterTheTutorial();
        GameHost.login();
        GameHost.await(() -> GameHost.loaded(dot) != null);
        // syncPersistentCookie copies the WebView's cookies, the game session among them, into
        // shared preferences.
        GameHost.send(dot, "nativefn:syncPersistentCookie{}");
        SharedPreferences stored = dot.getSharedPreferences("persistent_cookie", Context.MODE_PRIVATE);
        assertTrue(stored.getString("cookies", "").contains("dot_session="));
        // Blanking the page first means the start URL asserted below can only come from the reboot
        // after logout.
        GameHost.webView(dot).loadUrl("about:blank");
        GameHost.send(dot, "nativefn:ralnevanLogout{}");
        WebView page = GameHost.screenPage();
        assertTrue(page.getUrl().contains("/logout/"));
        // The logout screen closing with success reboots the game as a guest and deletes the
        // stored cookies.
        GameHost.screenCalls(page, page.getUrl(), "ngcore://closeWebView/1?status=success");
        assertEquals(GAME_SERVER + "start", GameHost.loaded(dot));
        assertTrue(pageWithTheWebViewsCookies(GameHost.loaded(dot)).contains("Welcome, guest"));
        assertFalse(stored.contains("cookies"));
    }
}
