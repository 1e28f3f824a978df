/*
 * Drives the SDK's Facebook session through guest upgrade, account linking, Facebook registration,
 * social login and the feed and requests dialogs, against the social routes the Host serves. start
 * opens the active Facebook Session from an existing token while it is still only created, so
 * calls that need an open session can proceed. Callbacks append to results, and next waits for an
 * entry and removes the oldest, so answers are read in the order they arrived. logIn and
 * socialLogin wrap the SDK's native registration and its social login. dialogPage answers a
 * Facebook WebDialog by handing its client a redirect URL.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;
import standin.SocialRoutes;

/**
 * The SDK's Facebook session: Facebook's own servers are out of reach, so the session opens
 * from the token a returning user has; the flows go through FacebookInitActivity and the social server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSessionTest {
    private final List<Object> results = new ArrayList<Object>();
    private Activity activity;
    private SocialRoutes social;
    private FacebookSession facebook;

    @Before
    public void start() {
        activity = Host.initializedActivity();
        social = SocialRoutes.of(Host.server());
        facebook = FacebookSessionSingleton.getInstance();
        // Only a session in CREATED is opened; an opened or closed one is left as it is.
        Session session = Session.getActiveSession();
        if (session.getState() == SessionState.CREATED) {
            // The expiry is 86400000 ms, one day ahead, so the token stays valid for the whole
            // test.
            session.open(AccessToken.createFromExistingAccessToken("fbtoken", new Date(System.currentTimeMillis() + 86400000L), new Date(),
                    AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email")), null);
            // Lets callbacks queued on the main looper by the open run before any test starts.
            ShadowLooper.idleMainLooper();
        }
    }

    private Object next() {
        // Blocks through Host.await until a callback has added something, then takes the oldest
        // entry.
        Host.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** Logs a new user in through the native registration (a guest for a null gamertag); returns its id. */
    private String logIn(String gamertag) throws Exception {
        if (gamertag == null) {
            // A null gamertag registers a guest; both branches add the SessionData, whose user id
            // is returned.
            Ralnevan.__private.getSessionHandler().registerNewGuestUser((status, error, data, credentials, cookies) -> results.add(data));
        } else {
            MBUUser user = new MBUUser();
            user.setGamertag(gamertag);
            user.setEmail(gamertag + "@example.com");
            user.setPassword("pw");
            Ralnevan.__private.getSessionHandler().registerNewUser(user, (status, error, data, credentials, cookies) -> results.add(data));
        }
        return ((SessionData) next()).user.getId();
    }

    /** The Facebook login of the SDK: the user it logged in, or the error code and the user data it answered. */
    private Object socialLogin(String facebookId, String email) throws Exception {
        // onComplete records the logged-in user; onError records the error code, a space and the
        // username of the user data it got, for example 117 null.
        Ralnevan.__private.loginWithSocialAccount("fbtoken", facebookId, email, "facebook", new Ralnevan.__private.ILoginWithSocialAccountCallback() {
            public void onComplete(CancelableAPIStatus status, Error error, SessionData data, Credentials credentials, CookieStore cookies) {
                results.add(data.user);
            }

            public void onError(Error error, UserData data) {
                results.add(error.getCode() + " " + data.getUsername());
            }
        });
        return next();
    }

    /** The Facebook dialog's page goes to the URL; returns the dialog's URL. */
    private String dialogPage(String url) {
        // The dialog appears asynchronously, so this waits until the latest dialog is Facebook's
        // WebDialog.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof com.facebook.widget.WebDialog);
        WebView view = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The last loaded URL is the dialog's request with its query parameters, which the share
        // test reads.
        String dialogUrl = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        // Without the reset, the next dialogPage could find this dialog again as the latest one.
        ShadowDialog.reset();
        return dialogUrl;
    }

    @Test
    public void guestUpgradeGoesThroughFacebookInitActivityToTheSocialServer() throws Exception {
        String guestId = logIn(null);
        String facebookId = "fb" + guestId;
        // With the session closed, the upgrade has to start FacebookInitActivity to open one,
        // which the next lines check.
        Session.getActiveSession().close();
        facebook.upgradeGuestUserWithFacebook("gamer" + guestId, facebookId + "@example.com", facebookId, "First", "Last", null, 1,
                (status, error) -> results.add(status));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FacebookInitActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume, where it performs the pending
        // upgrade and then finishes.
        FacebookInitActivity init = Robolectric.buildActivity(FacebookInitActivity.class, started).setup().get();
        assertEquals(SimpleAPIStatus.success, next());
        assertTrue(init.isFinishing());
        assertTrue(Session.getActiveSession().isOpened());
        // The upgraded guest's grade on the server becomes 2.
        assertEquals(2, social.users.get(guestId).getInt("grade"));
        MBUUser upgraded = (MBUUser) socialLogin(facebookId, null);
        // The new gamertag becomes both the gamertag and the nickname of the upgraded user.
        assertEquals("gamer" + guestId + " gamer" + guestId, upgraded.getGamertag() + " " + upgraded.getNickname());
        // The new name is taken.
        facebook.registerUserWithFacebook("gamer" + guestId, "new" + facebookId + "@example.com", "new" + facebookId, "N", "B", null, true,
                (status, error) -> results.add(error.getCode()));
        // 105 is the code for a gamertag already taken, the same one a repeated native
        // registration gets.
        assertEquals(105, next());
    }

    @Test
    public void linkedAndFacebookRegisteredAccountsLogIn() throws Exception {
        // Each registration adds a user, so appending the user count gives a gamertag not yet
        // taken.
        String userId = logIn("linked" + social.users.size());
        facebook.linkCurrentUserToFacebook("fbl" + userId, "F", "L", (status, error) -> results.add(status));
        assertEquals(SimpleAPIStatus.success, next());
        // After linking, a social login with that Facebook id returns the linked user.
        assertEquals(userId, ((MBUUser) socialLogin("fbl" + userId, null)).getId());

        String gamertag = "fbnew" + social.users.size();
        // A birthday in month/day/year form.
        facebook.registerUserWithFacebook(gamertag, gamertag + "@example.com", "fbr" + userId, "N", "B", "12/31/1990", true,
                (status, error) -> results.add(status));
        assertEquals(SimpleAPIStatus.success, next());
        assertEquals(gamertag, ((MBUUser) socialLogin("fbr" + userId, null)).getGamertag());
        // A birthday without its year.
        facebook.registerUserWithFacebook(gamertag + "b", gamertag + "b@example.com", "fbb" + userId, "N", "B", "12/31", true,
                (status, error) -> results.add(status));
        assertEquals(SimpleAPIStatus.success, next());
    }

    @Test
    public void shareAndRequestsDialogsAnswerWithTheirPagesResult() throws Exception {
        String userId = logIn("sharer" + social.users.size());
        facebook.showShareDialog(activity, (status, error) -> results.add(status));
        // The share dialog succeeds when its page redirects to success with a post_id.
        Uri feed = Uri.parse(dialogPage("fbconnect://success?post_id=1"));
        assertEquals(CancelableAPIStatus.success, next());
        assertEquals("Play with me and we both get 10 coins!", feed.getQueryParameter("description"));
        assertEquals("Play Game dot", feed.getQueryParameter("name"));
        // The shared link carries these campaign parameters as its encoded query.
        assertEquals("utm_medium=Facebook&utm_campaign=Game+Invites&utm_source=App+Client",
                Uri.parse(feed.getQueryParameter("link")).getEncodedQuery());

        // This callback records the error code, so a cancelled requests dialog shows up as
        // FACEBOOK_CANCEL.
        facebook.showRequestsDialog(activity, userId, new Bundle(), (status, error) -> results.add(error.getCode()));
        dialogPage("fbconnect://cancel");
        assertEquals(ErrorMap.FACEBOOK_CANCEL.getCode(), next());
    }

    @Test
    public void graphFailuresBusySessionAndTakenEmailAreErrors() throws Exception {
        // Facebook's Graph servers cannot be reached, so the details call fails with
        // FACEBOOK_ERROR.
        facebook.getUserDetails((status, error, details) -> results.add(error.getCode()));
        assertEquals(ErrorMap.FACEBOOK_ERROR.getCode(), next());

        facebook.showRequestsDialog(activity, "1", new Bundle(), (status, error) -> results.add(status));
        // While the requests dialog is still open, a second Facebook call is refused with
        // FACEBOOK_OPERATION_IN_PROGRESS.
        facebook.getUserDetails((status, error, details) -> results.add(error.getCode()));
        assertEquals(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS.getCode(), next());
        dialogPage("fbconnect://cancel");
        // The cancelled dialog's answer comes after the refusal, and because this callback records
        // the status it reads cancel.
        assertEquals(CancelableAPIStatus.cancel, next());

        // A Facebook id nobody has, without an e-mail address, though a guest has none either.
        logIn(null);
        // An unknown Facebook id without an e-mail address ends in code 117 and user data without
        // a username.
        assertEquals("117 null", socialLogin("fbnobody", null));
        String gamertag = "taken" + social.users.size();
        logIn(gamertag);
        // An unknown Facebook id whose e-mail address belongs to an existing account ends in code
        // 106 with that account's username.
        assertEquals("106 " + gamertag, socialLogin("fbunknown", gamertag + "@example.com"));
    }
}
