package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.ww.android.ui.mobageweb.WebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;
import standin.SocialRoutes;

/** The platform's web screens through Service and Auth, token authorization, the current user, the notification setting. */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
    private final List<Object> results = new ArrayList<Object>();
    private Activity activity;
    private SocialRoutes social;

    @Before
    public void start() {
        activity = Host.initializedActivity();
        social = SocialRoutes.of(Host.server());
    }

    /** The open screen's page goes to each URL in turn, as its script does; returns the page's URL. */
    private String page(String... urls) {
        // Runs the tasks pending on the main looper, so a screen just requested is among the shown
        // dialogs.
        ShadowLooper.idleMainLooper();
        Dialog screen = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // The loop keeps the last WebDialog in the list and passes over dialogs of other
            // kinds.
            screen = shown instanceof WebDialog ? shown : screen;
        }
        WebView view = Host.find(screen.getWindow().getDecorView(), WebView.class);
        String pageUrl = view.getUrl();
        for (String url : urls) {
            // The page is reloaded before each URL, so every step starts from the screen's own
            // page rather than from the URL before it.
            view.loadUrl(pageUrl);
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        }
        return pageUrl;
    }

    /** Logs a new user of the given grade in through the login screen, its page saving the tokens; returns the user's id. */
    private String logIn(int grade) throws Exception {
        String gamertag = "user" + social.users.size();
        // The server logs the new user into the game dot and answers with the user and its auth
        // and OAuth tokens.
        JSONObject login = social.login(social.addUser(gamertag, gamertag + "@example.com", "pw", grade).getString("id"), "dot");
        String userId = login.getJSONObject("user").getString("id");
        Service.executeLogin(activity, (status, error) -> results.add(status));
        // The page URL must hold /login/dot/, which shows that the login screen of this game
        // opened.
        assertTrue(page("ngcore://saveAuthCredential/1?userId=" + userId + "&userNickname=" + gamertag + "&authToken="
                + login.getString("auth_token") + "&oauthToken=" + login.getString("oauth_token") + "&oauthSecret="
                + login.getString("oauth_secret"), "ngcore://closeWebView/2?status=success").contains("/login/dot/"));
        return userId;
    }

    private void awaitResults(final int count) {
        Host.await(() -> results.size() >= count);
    }

    @Test
    public void loginScreenLogsTheUserInWhoseTokenIsThenAuthorized() throws Exception {
        String userId = logIn(2);
        // The login status is already in results when logIn returns, so it is read without
        // waiting.
        assertEquals(CancelableAPIStatus.success, results.get(0));

        Auth.authorizeToken("request-" + userId, (status, error, verifier) -> results.add(verifier));
        awaitResults(2);
        // The verifier together with the request token must resolve on the server to the logged-in
        // user.
        assertEquals(userId, SocialRoutes.authorizedUser("request-" + userId, (String) results.get(1)));
    }

    @Test
    public void logoutScreenTellsTheSdkAndReportsSuccess() throws Exception {
        AuthNotifications.UserLogout.addObserver(notification -> results.add(notification.getName()));
        Service.executeLogout(activity, (status, error) -> results.add(status));
        assertTrue(page("ngcore://sendNotification/1?type=UserLogout", "ngcore://closeWebView/2?status=success").contains("/logout/"));
        // The UserLogout notification the page sends reaches observers before the screen reports
        // success.
        assertEquals("UserLogout", results.get(0));
        assertEquals(SimpleAPIStatus.success, results.get(1));
    }

    @Test
    public void upgradeScreenResultThenTheServersCurrentUser() throws Exception {
        String userId = logIn(1);
        Auth.executeUserUpgrade(activity, (status, error) -> results.add(status));
        // The server's user changes before the screen closes, so the current user read afterwards
        // shows the upgrade.
        social.users.get(userId).put("grade", 2).put("nickname", "upgraded");
        assertTrue(page("ngcore://closeWebView/3?status=success").contains("/userUpgrade/"));
        // The upgrade status sits at index 1 because logIn's login status took index 0.
        assertEquals(CancelableAPIStatus.success, results.get(1));

        People.getCurrentUser((status, error, user) -> results.add(user));
        awaitResults(3);
        User user = (User) results.get(2);
        assertEquals(userId, user.getId());
        assertEquals("upgraded", user.getNickname());
        assertEquals(2, user.getGrade());
        // Fetching the current user also updates the SDK session's copy of it.
        assertEquals("upgraded", Ralnevan.__private.getSession().getCurrentUser().getNickname());
    }

    @Test
    public void profileCommunityAndBankScreensReportThePagesResult() throws Exception {
        Service.openUserProfile(activity, "7", (status, error) -> results.add(status));
        // The profile screen's URL names the game dot and carries the requested userId 7.
        assertTrue(page("ngcore://closeWebView/1?status=dismiss").matches(".*/profile/dot/.*[?&]userId=7.*"));
        Service.showCommunityUI(activity, (status, error) -> results.add(error.getCode()));
        assertTrue(page("ngcore://closeWebView/2?status=error&error=" + ErrorMap.NETWORK_UNAVAILABLE.getCode()).contains("/community/"));
        Service.openBankDialog(activity, (status, error) -> results.add(status));
        page("ngcore://closeWebView/3?status=dismiss");
        // The profile screen reports dismiss as DismissableAPIStatus.dismiss, while a dismissed
        // bank screen reports success.
        assertEquals(DismissableAPIStatus.dismiss, results.get(0));
        // The error code in the closeWebView URL reaches the callback as the error's code.
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), results.get(1));
        assertEquals(SimpleAPIStatus.success, results.get(2));
    }

    @Test
    public void dismissedLoginIsCancelledAndATokenNeedsALoggedInUser() throws Exception {
        Service.executeLogin(activity, (status, error) -> results.add(status));
        page("ngcore://closeWebView/1?status=dismiss");
        // Closing the login screen with dismiss reports cancel.
        assertEquals(CancelableAPIStatus.cancel, results.get(0));

        Auth.authorizeToken("", (status, error, verifier) -> results.add(error.getCode()));
        // An empty token fails at once with an invalid-argument error, before any request, so it
        // is read without waiting.
        assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT.getCode(), results.get(1));
        Ralnevan.__private.getSessionHandler().logout();
        Auth.authorizeToken("request", (status, error, verifier) -> results.add(new Object[] { status, verifier }));
        awaitResults(3);
        // With nobody logged in the request fails asynchronously with an error status and no
        // verifier.
        assertEquals(SimpleAPIStatus.error, ((Object[]) results.get(2))[0]);
        assertNull(((Object[]) results.get(2))[1]);
    }

    @Test
    public void remoteNotificationSettingRoundTrips() {
        RemoteNotification.setRemoteNotificationsEnabled(false, (status, error) -> results.add(status));
        RemoteNotification.getRemoteNotificationsEnabled((status, error, enabled) -> results.add(enabled));
        RemoteNotification.setRemoteNotificationsEnabled(true, (status, error) -> { });
        RemoteNotification.getRemoteNotificationsEnabled((status, error, enabled) -> results.add(enabled));
        // The callbacks have all run by the time their calls return, so the results are read
        // without waiting, in call order.
        assertEquals(SimpleAPIStatus.success, results.get(0));
        assertFalse((Boolean) results.get(1));
        assertTrue((Boolean) results.get(2));
    }
}
