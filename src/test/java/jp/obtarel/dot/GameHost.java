package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;
import com.ralnevan.ww.android.ui.mobageweb.WebDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.SocialRoutes;

/** The host's part for Dot: a device with OpenGL ES 2.0, the launch, the page's part, waiting. */
final class GameHost {
    private GameHost() {
    }

    /** Dot created and resumed on a device with OpenGL ES 2.0; its posted boot has not run yet. */
    static ActivityController<Dot> create() {
        // Called for its effect: the server must exist before Dot's boot reaches it.
        Host.server();
        // A new process has no game session of an earlier test's login.
        DotLoginSession.clearLongLivedSession();
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is 2.0.
        gl.reqGlEsVersion = 0x20000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // The boot these calls post waits until the main looper is idled.
        return Robolectric.buildActivity(Dot.class).create().start().postCreate(null).resume();
    }

    /** Dot launched and its boot run. */
    static ActivityController<Dot> launch() {
        // visible() attaches the window, then idling runs the posted boot.
        ActivityController<Dot> launched = create().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return launched;
    }

    static WebView webView(Dot dot) {
        return dot.getGameViewController().getWebView();
    }

    /** The URL the game WebView loaded last (a page or a script). */
    static String loaded(Dot dot) {
        return shadowOf(webView(dot)).getLastLoadedUrl();
    }

    /** The page's part: a nativefn: console line, or a navigation to the URL. */
    static void send(Dot dot, String page) {
        WebView webView = webView(dot);
        if (page.startsWith("nativefn:")) {
            // nativefn: lines reach Dot as console messages; everything else reaches it as a
            // navigation.
            shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(page, "", 1, ConsoleMessage.MessageLevel.LOG));
        } else {
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page);
        }
        // Runs whatever the call posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the page's line and waits for the script the game WebView gets in answer. */
    static String answer(Dot dot, String page) {
        // Resets the last-loaded URL, so an earlier script cannot be taken for the answer.
        webView(dot).loadUrl("about:blank");
        send(dot, page);
        return awaitAnswer(dot);
    }

    /**
     * Waits for the next script the game WebView gets (after about:blank was loaded in it); the
     * callbacks of nativefn lines come as "callCallback(id, args);", which is returned alone.
     */
    static String awaitAnswer(final Dot dot) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return loaded(dot).startsWith("javascript:");
            }
        });
        String script = loaded(dot);
        int with = script.indexOf("with($.nativefn){");
        // E.g. "javascript:with($.nativefn){callCallback(1, {});}" yields "callCallback(1, {});",
        // and length - 1 drops the closing brace.
        return with < 0 ? script : script.substring(with + "with($.nativefn){".length(), script.length() - 1);
    }

    /** Runs the main looper with its clock until the condition holds (10 s at most), collecting garbage meanwhile. */
    static void await(Callable<Boolean> condition) {
        // The 10 s limit is real time; the looper's clock is advanced separately, 50 ms per round.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                System.gc();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // A short real sleep gives other threads, such as the server's, time to answer.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Exceptions from the condition and interruptions become test failures; the
            // AssertionError above is not an Exception and passes through.
            throw new AssertionError(e);
        }
    }

    /** The last dialog shown of the type, or null. */
    static <T extends Dialog> T dialog(Class<T> type) {
        T found = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Dialogs are listed in the order shown, so the last match wins.
            found = type.isInstance(shown) ? type.cast(shown) : found;
        }
        return found;
    }

    /** The last alert shown (not a progress dialog), or null. */
    static AlertDialog alert() {
        AlertDialog found = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded to keep a spinner from being
            // taken as the alert.
            found = shown instanceof AlertDialog && !(shown instanceof ProgressDialog) ? (AlertDialog) shown : found;
        }
        return found;
    }

    /** The title of the last alert shown, or null. */
    static String alertTitle() {
        return alert() == null ? null : String.valueOf(shadowOf(alert()).getTitle());
    }

    /** The page of the platform's last web screen. */
    static WebView screenPage() {
        return Host.find(dialog(WebDialog.class).getWindow().getDecorView(), WebView.class);
    }

    /** A platform screen a test left open is dismissed, as the SDK allows one at a time. */
    static void closeScreens() {
        if (RalnevanWebManager.isRunning()) {
            // The dismiss status closes the screen without success.
            screenCalls(screenPage(), screenPage().getUrl(), "ngcore://closeWebView/0?status=dismiss");
        }
    }

    /**
     * The login screen's part: a new user logs in on the social server, the page saves the
     * credentials and closes with success. Returns the user's id.
     */
    static String login() throws Exception {
        SocialRoutes social = SocialRoutes.of(Host.server());
        // Names follow the user count, so names do not clash: with two users already added, the
        // new one is player3.
        JSONObject user = social.addUser("player" + (social.users.size() + 1), null, "pw", 2);
        String id = user.getString("id");
        // Tokens are issued for the SDK's own app key.
        JSONObject tokens = social.login(id, Ralnevan.getInstance().getAppKey());
        WebView page = screenPage();
        String url = page.getUrl();
        screenCalls(page, url, "ngcore://saveAuthCredential/1?userId=" + id + "&userNickname=" + user.getString("nickname")
                + "&authToken=" + tokens.getString("auth_token") + "&oauthToken=" + tokens.getString("oauth_token")
                + "&oauthSecret=" + tokens.getString("oauth_secret") + "&oauth2Token=" + tokens.getString("oauth2_token"));
        screenCalls(page, url, "ngcore://closeWebView/2?status=success");
        return id;
    }

    /** The platform's web screen at its URL calls the bridge, as its script would. */
    static void screenCalls(WebView page, String url, String call) {
        // The page is put at the screen's URL first, so the call comes from that screen.
        page.loadUrl(url);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, call);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
