package com.ralnevan.ww.android.ui.mobageweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.us.android.data.MBUUser;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private Activity activity;
    private WebDialog dialog;
    private WebView webView;
    private String pageUrl;
    /**
     * The status callback adds the status and then the result map, so index 0 is always the
     * status.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void openScreen() throws Exception {
        activity = Host.initializedActivity();
        // A value with a space checks query encoding: "b c" must appear as b+c in the page URL.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("a", "b c");
        RalnevanWebManager.show(activity, RalnevanWebManager.Action.LOGIN, params, new RalnevanWebManager.StatusCallback() {
            public void onStatus(DismissableAPIStatus status, Error error, HashMap<String, String> result) {
                results.add(status);
                results.add(result);
            }
        });
        // show posts its dialog; idling the main looper lets it appear before the shown dialogs
        // are searched.
        ShadowLooper.idleMainLooper();
        // If several WebDialogs were shown, the last one found is kept.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof WebDialog) {
                dialog = (WebDialog) shown;
            }
        }
        webView = Host.find(dialog.getWindow().getDecorView(), WebView.class);
        // The WebView's current URL is the screen page, which call reloads before each bridge
        // request.
        pageUrl = webView.getUrl();
    }

    @After
    public void closeScreen() {
        // Closing only while the screen runs avoids a second close in tests that already ended it.
        if (RalnevanWebManager.isRunning()) {
            call("ngcore://closeWebView/0?status=dismiss");
        }
    }

    /** The page calls the bridge; returns the page's answer, or null when there is none yet. */
    private JSONObject call(String url) {
        // Loading pageUrl first makes it the WebView's current URL, which the bridge checks as the
        // caller; shouldOverrideUrlLoading then delivers the bridge URL as the page's navigation.
        webView.loadUrl(pageUrl);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Null when the bridge has not answered, for example while another activity it started is
        // still pending.
        return answerOnPage();
    }

    /** The last respondToWeb(id, status, result) the page got: id, status and result. */
    private JSONObject answerOnPage() {
        // Unless the bridge answered, the last loaded URL is still the page itself, and null is
        // returned.
        String loaded = shadowOf(webView).getLastLoadedUrl();
        if (!loaded.startsWith("javascript:respondToWeb(")) {
            return null;
        }
        try {
            // The prefix and the two trailing characters are cut off, and the rest is split on ",
            // " into at most three parts, so commas inside the result JSON stay in part three;
            // quotes are stripped from id and status.
            String[] parts = loaded.substring("javascript:respondToWeb(".length(), loaded.length() - 2).split(", ", 3);
            return new JSONObject().put("id", parts[0].replace("\"", "")).put("status", parts[1].replace("\"", ""))
                    .put("result", new JSONObject(parts[2]));
        } catch (Exception e) {
            // A malformed answer fails the test rather than reading as no answer.
            throw new AssertionError(e);
        }
    }

    @Test
    public void screenOpensAtItsUrlAndClosesWithThePagesStatus() throws Exception {
        // The expected URL joins the login path with the URL-encoded OS release and device model,
        // then adds the default locale and a=b+c.
        assertEquals("https://127.0.0.1:18090/login/dot/1.0.0/" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8") + "/"
                + URLEncoder.encode(Build.MODEL, "utf-8") + "?locale=" + Locale.getDefault() + "&a=b+c", pageUrl);
        // status=error reaches the callback as DismissableAPIStatus.error, and the screen stops
        // and its dialog closes.
        call("ngcore://closeWebView/1?status=error&error=10002");
        assertEquals(DismissableAPIStatus.error, results.get(0));
        assertFalse(RalnevanWebManager.isRunning());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeWithAnUnexpectedErrorCodeStillEndsTheScreen() throws Exception {
        // A non-numeric error code still ends the screen with an error status.
        call("ngcore://closeWebView/1?status=error&error=E42");
        assertEquals(DismissableAPIStatus.error, results.get(0));
        assertFalse(RalnevanWebManager.isRunning());
    }

    @Test
    public void alertAndConfirmOfThePageAreAnsweredWhenTheirDialogIsCancelled() {
        final List<Boolean> answers = new ArrayList<Boolean>();
        JsResult.ResultReceiver page = new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                answers.add(result.getResult());
            }
        };
        JsResult confirm = new JsResult(page);
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, pageUrl, "Leave?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Cancelling the confirm marks it cancelled, and cancelling the alert gives the receiver
        // one answer, true.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, pageUrl, "Saved", new JsResult(page));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling the main looper delivers any posted result callbacks before the answers are
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals("[true]", answers.toString());
    }

    @Test
    public void notificationsAndCredentialsFromThePageReachTheSdk() throws Exception {
        final List<String> heard = new ArrayList<String>();
        NotificationCenter.__private.getInstance().addObserver("UserLogin", new NotificationCenter.INotificationCenterCallback() {
            public void onNotificationReceived(Notification notification) {
                heard.add(notification.getName());
            }
        });
        // saveAuthCredential takes credentials, auth token, cookie and guest account from its
        // query and answers 200.
        assertEquals("200", call("ngcore://saveAuthCredential/5?userId=42&userNickname=dotty&authToken=at&oauthToken=ot"
                + "&oauthSecret=os&guestNickname=guest1&guestPassword=pw&cookie=sid%3D9").getString("status"));
        assertEquals("ot", RalnevanImpl.getCredentials().getOAuthToken());
        assertEquals("42", RalnevanImpl.getCredentials().getUserId());
        assertEquals("at", RalnevanImpl.getInstance().loadAuthToken());
        assertEquals("sid=9", RalnevanImpl.getInstance().loadCookie());
        assertEquals("guest1", MBUUser.getGuestNickname(activity));
        // Query values are decoded once: %25 becomes %, + a space, and %26 inside the cookie an &
        // that stays part of the cookie.
        call("ngcore://saveAuthCredential/6?userId=42&userNickname=100%25+dot&cookie=sid%3D9%26lang%3Dja");
        assertEquals("100% dot", RalnevanImpl.getCredentials().getUserNickname());
        assertEquals("sid=9&lang=ja", RalnevanImpl.getInstance().loadCookie());

        // A UserLogin notification reaches the observer once, and the page gets id 3 with status
        // 200.
        JSONObject answer = call("ngcore://sendNotification/3?type=UserLogin");
        assertEquals("3", answer.getString("id"));
        assertEquals("200", answer.getString("status"));
        assertEquals(1, heard.size());
        // UserGradeUpgrade with value {} answers 500.
        assertEquals("500", call("ngcore://sendNotification/4?type=UserGradeUpgrade&value=%7B%7D").getString("status"));

        // Capabilities report the app key, the user id saved above, the environment and the app
        // icon as a base64 JPEG data URL.
        JSONObject capabilities = call("ngcore://getCapabilities/6").getJSONObject("result");
        assertEquals("dot", capabilities.getString("appKey"));
        assertEquals("42", capabilities.getString("userId"));
        assertEquals("SANDBOX", capabilities.getString("environment"));
        assertTrue(capabilities.getString("appIcon").startsWith("data:image/jpeg;base64,"));
        // An adaptive icon must also come out as a JPEG data URL.
        BitmapDrawable layer = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888));
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), new AdaptiveIconDrawable(layer, layer));
        assertTrue(call("ngcore://getCapabilities/7").getJSONObject("result").getString("appIcon").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void bridgeAnswersOnlyPagesOfTheWebScreenHost() throws Exception {
        // Only pages whose scheme and host match the screen's get answers: a host that merely
        // begins with the screen's host, and plain http, both get none.
        String screen = pageUrl;
        pageUrl = "https://127.0.0.1.evil.example/login";
        assertNull(call("ngcore://getCapabilities/7"));
        pageUrl = screen.replace("https:", "http:");
        assertNull(call("ngcore://getCapabilities/8"));
        pageUrl = screen;
        assertEquals("200", call("ngcore://getCapabilities/9").getString("status"));
    }

    @Test
    public void appsArePlainlyCheckedAndLaunched() throws Exception {
        // An unresolvable package reports installed false, launching it answers 404, and launchApp
        // without a url answers 500.
        assertFalse(call("ngcore://canLaunchApp/1?url=com.example.none").getJSONObject("result").getBoolean("installed"));
        assertEquals("404", call("ngcore://launchApp/2?url=com.example.none").getString("status"));
        assertEquals("500", call("ngcore://launchApp/3").getString("status"));
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.example.game"));
        // Once an activity resolves the VIEW intent for the market URL, launchApp answers 200 and
        // starts an intent carrying the decoded URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        assertEquals("200", call("ngcore://launchApp/4?url=market%3A%2F%2Fdetails%3Fid%3Dcom.example.game").getString("status"));
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        // getFacebookUser answers 404 in this setup.
        assertEquals("404", call("ngcore://getFacebookUser/5").getString("status"));
    }

    @Test
    public void pictureIsAnsweredAsDataAndACancelledOneAsNotFound() throws Exception {
        // With no camera activity, takePicture answers 404 at once; with one, it starts the camera
        // and answers only after the result arrives.
        assertEquals("404", call("ngcore://takePicture/1").getString("status"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
        assertNull(call("ngcore://takePicture/2"));
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // The camera result for request code 100 carries a bitmap in "data", which is answered as
        // a JPEG data URL.
        RalnevanWebManager.onActivityResult(100, Activity.RESULT_OK, photo);
        JSONObject answer = answerOnPage();
        assertEquals("200", answer.getString("status"));
        assertTrue(answer.getJSONObject("result").getString("data").startsWith("data:image/jpeg;base64,"));
        // A square image scales to the thumbnail's very size, which the crop then covers whole.
        assertFalse(NativeApiUtil.createThumbnail(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)).isRecycled());

        // The image picker follows the same pattern: 404 without a picker, no answer once one
        // starts, and 404 when its result for code 200 is cancelled.
        assertEquals("404", call("ngcore://openImagePicker/3").getString("status"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), new ResolveInfo());
        assertNull(call("ngcore://openImagePicker/4"));
        RalnevanWebManager.onActivityResult(200, Activity.RESULT_CANCELED, null);
        assertEquals("404", answerOnPage().getString("status"));
    }

    /**
     * The page's purchase of 100 coins; on the store's buy screen, when one shows, the user buys or
     * backs out. Returns the status the page gets.
     */
    private String purchaseCoin(boolean buy) throws Exception {
        // A purchase is never answered at once; it waits for the store.
        assertNull(call("ngcore://purchaseCoin/1?sku=coin_100&price=0.99&value=100&currency=USD"));
        // Either the page is answered directly or the store's buy screen is started on the
        // application, whichever comes first.
        Host.await(() -> answerOnPage() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent storeScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (storeScreen != null) {
            // The buy screen is built from the started intent; its button buys and back cancels.
            Activity screen = Robolectric.buildActivity(InAppBillingService.BuyScreen.class, storeScreen).setup().get();
            if (buy) {
                Host.find(screen.getWindow().getDecorView(), Button.class).performClick();
            } else {
                screen.onBackPressed();
            }
            // The buy screen's result code and intent go to Ralnevan.handleActivityResult, and the
            // page's answer follows from that.
            Ralnevan.handleActivityResult(809, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            Host.await(() -> answerOnPage() != null);
        }
        return answerOnPage().getString("status");
    }

    @Test
    public void coinPurchaseFromAnUnpaidStoreIsCancelledAndCreditsNothing() throws Exception {
        // Without setPurchase, the store has nothing paid: the page gets 404 and the balance stays
        // unset.
        Host.installStore();
        Host.server().balances.clear();
        assertEquals("404", purchaseCoin(true));
        assertNull(Host.server().balances.get(Host.server().currentUserId));
    }

    @Test
    public void paidCoinPurchaseIsCreditedByTheBankAndConsumed() throws Exception {
        Host.installStore();
        Host.server().balances.clear();
        // Two paid purchases in a row, then one the user backs out of on the store's buy screen.
        for (int i = 0; i < 3; i++) {
            // Rounds 0 and 1 set a purchase and buy, each answering 200; round 2 sets one but
            // backs out, answering 404, so the balance is 2 × 100 = 200.
            InAppBillingService.setPurchase("coin_100");
            assertEquals(i < 2 ? "200" : "404", purchaseCoin(i < 2));
        }
        assertEquals(Integer.valueOf(200), Host.server().balances.get(Host.server().currentUserId));
        // No purchase is set any more, so even a buy answers 404.
        assertEquals("404", purchaseCoin(true));
    }

    @Test
    public void coinPurchaseWithTheBankUnreachableAnswersTheFailureAndIsCreditedNextTime() throws Exception {
        Host.installStore();
        Host.server().balances.clear();
        InAppBillingService.setPurchase("coin_100");
        // Binding port 0 and then closing it yields a local port with no listener, so the social
        // server URL points at nothing.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String social = Ralnevan.__private.getConfig().getSocialServerUrl();
        Ralnevan.__private.getConfig().setSocialServerUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
        try {
            // The bank cannot be reached and the page gets status "0"; finally restores the URL so
            // later steps reach the server.
            assertEquals("0", purchaseCoin(true));
        } finally {
            Ralnevan.__private.getConfig().setSocialServerUrl(social);
        }
        // Nothing was credited; the next purchase credits the pending one, answering 205, and the
        // balance becomes 100 rather than 200.
        assertNull(Host.server().balances.get(Host.server().currentUserId));
        // the purchase is still the user's: the next purchase of it credits it
        assertEquals("205", purchaseCoin(true));
        assertEquals(Integer.valueOf(100), Host.server().balances.get(Host.server().currentUserId));
    }
}
