/*
 * Connects the app to the Facebook Android SDK. It keeps one active Session whose token lives in
 * static fields and in private shared preferences, runs Graph API requests and web dialogs, and
 * ties the Facebook identity to the user's account on the configured server through signed HTTP
 * requests. Most public operations follow one shape: startOperation claims a single busy flag, the
 * caller's callback is wrapped so endOperation runs before it, and isSessionValid decides whether
 * to go on at once or to queue a SessionStepCallback and launch FacebookInitActivity to log in.
 * The status callback that createSession installs then drains that queue through
 * notifyPendingCallbacks. Each queued step resumes with success, error or cancel. The Graph
 * profile of "me" is cached in userInfo and reused by later profile fetches and by the login and
 * guest-upgrade requests until logout clears it.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessTokenSource;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.TokenCachingStrategy;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.widget.WebDialog;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlSigner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class FacebookSessionImpl implements FacebookSession {
    public static final int FACEBOOK_REQUEST_CODE = 106;
    public static final String LOG_TAG = "FacebookSession";
    public static final int SHARE_REQUEST_CODE = 117;
    /**
     * Token state is static so that every instance and the SessionTokenCache, which the SDK reads
     * and writes, see the same token. Expiry and refresh times are epoch milliseconds.
     */
    private static String accessToken = null;
    private static long tokenExpiresAt = 0;
    /**
     * Created lazily by createSession and shared by every Session built after that.
     */
    private static SessionTokenCache tokenCache = null;
    private static long tokenRefreshedAt = 0;
    /**
     * Keyed by activity canonical name, this counts how many session results are still expected
     * from that class. startSession adds one and onActivityResult uses one up, forwarding to the
     * SDK only while the count is positive.
     */
    private HashMap<String, Integer> activityCounts;
    Context context;
    /**
     * Used only to name the running operation in log messages; the real guard is
     * operationInProgress.
     */
    private String currentOperation;
    /**
     * Read permissions requested at login; startFacebookAuth makes sure the array contains email,
     * and creates a one-element array when it is null.
     */
    private String[] permissions;
    /**
     * Steps waiting for the next session outcome. New steps are inserted at the front and
     * notifyPendingCallbacks walks from the back, so they run in the order they were added. Access
     * is synchronized on the list itself.
     */
    private ArrayList<SessionStepCallback> pendingCallbacks;
    private SharedPreferences prefs;
    /**
     * Claimed with compare-and-set in startOperation and released in endOperation, so at most one
     * operation per instance is running between those two calls.
     */
    private AtomicBoolean operationInProgress = new AtomicBoolean(false);
    /**
     * Cached Graph profile of the logged-in user. fetchUserProfile fills it on its first success
     * and returns it after that without a network call; logout sets it back to null.
     */
    private JSONObject userInfo = null;

    /**
     * Token caching strategy given to every Session that createSession builds. It keeps nothing of
     * its own beyond permissions and source, reading and writing the outer class's static token
     * fields, so a token loaded from preferences in the constructor is what each new Session
     * starts with.
     */
    private static final class SessionTokenCache extends TokenCachingStrategy {
        /**
         * Permissions and source are known only after the SDK has saved a token; until then load
         * reports an empty permission list and a null source.
         */
        private static List<String> permissions = new ArrayList();
        private static AccessTokenSource tokenSource = null;

        private SessionTokenCache() {
        }

        /**
         * Returns an empty bundle while no token is held, which gives a new Session nothing to
         * restore; otherwise all five values are packed with the TokenCachingStrategy helpers.
         */
        @Override
        public final Bundle load() {
            Bundle bundle = new Bundle();
            if (FacebookSessionImpl.accessToken != null) {
                TokenCachingStrategy.putToken(bundle, FacebookSessionImpl.accessToken);
                TokenCachingStrategy.putExpirationMilliseconds(bundle, FacebookSessionImpl.tokenExpiresAt);
                TokenCachingStrategy.putPermissions(bundle, permissions);
                TokenCachingStrategy.putLastRefreshMilliseconds(bundle, FacebookSessionImpl.tokenRefreshedAt);
                TokenCachingStrategy.putSource(bundle, tokenSource);
            }
            return bundle;
        }

        /**
         * Called by the SDK when the session's token information changes. It overwrites the static
         * token fields, so every instance sees the change, but it never writes shared preferences;
         * that only happens in storeTokenToPrefs.
         */
        @Override
        public final void save(Bundle bundle) {
            FacebookSessionImpl.accessToken = TokenCachingStrategy.getToken(bundle);
            FacebookSessionImpl.tokenExpiresAt = TokenCachingStrategy.getExpirationMilliseconds(bundle);
            permissions = TokenCachingStrategy.getPermissions(bundle);
            FacebookSessionImpl.tokenRefreshedAt = TokenCachingStrategy.getLastRefreshMilliseconds(bundle);
            tokenSource = TokenCachingStrategy.getSource(bundle);
        }

        /**
         * Only the token is dropped; expiry, refresh time, permissions and source keep their last
         * values, but load ignores them all while the token is null.
         */
        @Override
        public final void clear() {
            FacebookSessionImpl.accessToken = null;
        }
    }

    /**
     * One queued continuation of an operation that needed an open session. notifyPendingCallbacks
     * removes it from the queue and calls the one method that matches the status it was given.
     */
    interface SessionStepCallback {
        void onCancel();

        void onError(Error error);

        void onSuccess();
    }

    /**
     * Reads the token from the private preference file and passes it through saveToken, which also
     * builds a Session and makes it the active one. With nothing stored, the token is null and the
     * expiry is zero.
     */
    public FacebookSessionImpl(Context context, String[] permissions) {
        this.permissions = null;
        this.context = null;
        this.pendingCallbacks = new ArrayList<>();
        this.activityCounts = new HashMap<>();
        this.currentOperation = "";
        this.permissions = permissions;
        this.context = context;
        this.prefs = context.getSharedPreferences("FBPrefs", Context.MODE_PRIVATE);
        saveToken(this.prefs.getString("fb_access_token", null), this.prefs.getLong("fb_access_expires", 0L));
        // The SDK version is looked up by reflection so that the constructor also works with SDK
        // builds that lack com.facebook.Settings or getSdkVersion; any failure only writes a log
        // line.
        try {
            Method method = Class.forName("com.facebook.Settings").getMethod("getSdkVersion");
            if (method != null) {
                Logger.info(LOG_TAG, "Initializing for Facebook SDK " + method.invoke(null));
            }
        } catch (Exception e) {
            Logger.info(LOG_TAG, "FacebookSDK version does not have com.facebook.Settings");
        }
    }

    /**
     * Builds the feed-dialog parameters that the share and invite dialogs share. The link is a
     * download address built from the game id with campaign tracking query parameters, the picture
     * is the game icon and the description is the campaign's marketing copy. Name and caption come
     * from string resources, with every __gamename__ placeholder replaced by the game name.
     */
    private Bundle buildInviteBundle(Game game, RewardCampaignCode rewardCampaignCode) {
        Bundle bundle = new Bundle();
        bundle.putString("link", "http://games.example/games/" + game.getId()
                + "/download?utm_medium=Facebook&utm_campaign=Game+Invites&utm_source=App+Client");
        bundle.putString("picture", game.getIconUrl());
        bundle.putString("name", this.context.getString(RalnevanResource.getStringId("ralnevan_fb_invite_name")).replaceAll("__gamename__", game.getName()));
        bundle.putString("description", rewardCampaignCode.getMarketingCopy());
        bundle.putString("caption", this.context.getString(RalnevanResource.getStringId("ralnevan_fb_invite_caption")).replaceAll("__gamename__", game.getName()));
        return bundle;
    }

    /** Follows the given path of nested objects and returns the string under its last key, or the default. */
    private static String getNestedString(JSONObject jsonObject, String defaultValue, String[] path) {
        // Walks every key but the last and stops early when a level is missing, since
        // optJSONObject yields null for an absent or non-object value. For the path picture, data,
        // url it descends twice and then reads url, returning the default if picture or data is
        // absent. The path needs at least one key.
        int index = 0;
        for (; index < path.length - 1 && jsonObject != null; jsonObject = jsonObject.optJSONObject(path[index]), index++) {
        }
        return jsonObject != null ? jsonObject.optString(path[path.length - 1], defaultValue) : defaultValue;
    }

    /**
     * Builds and shows the requests dialog on the activity's UI thread, where Android views must
     * be shown, using the active session. The listener maps a cancel exception or a null result
     * bundle to cancel, any other exception to error, and any non-null bundle to success.
     */
    private void showRequestsDialogOnUiThread(final Activity activity, final Bundle params, final IShowRequestsDialogCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                WebDialog dialog = new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public final void onComplete(Bundle values, FacebookException error) {
                        if (error instanceof FacebookOperationCanceledException) {
                            callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                        } else if (error != null) {
                            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR, error));
                        } else if (values == null) {
                            callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                        } else {
                            callback.onComplete(CancelableAPIStatus.success, null);
                        }
                    }
                }).build();
                dialog.show();
            }
        });
    }

    /**
     * Shows the feed dialog built from the campaign's game and reward code on the UI thread.
     * Unlike the requests dialog, success here also needs a post_id in the result bundle; a bundle
     * without one counts as cancel.
     */
    private void showShareDialogOnUiThread(final Activity activity, final IShowShareDialogCallback callback, final Game game, final RewardCampaignCode rewardCampaignCode, final String campaignMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                WebDialog dialog = new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), buildInviteBundle(game, rewardCampaignCode)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public final void onComplete(Bundle values, FacebookException error) {
                        if (error instanceof FacebookOperationCanceledException) {
                            callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                        } else if (error != null) {
                            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR, error));
                        } else if (values == null || values.getString("post_id") == null) {
                            callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                        } else {
                            callback.onComplete(CancelableAPIStatus.success, null);
                        }
                    }
                }).build();
                dialog.show();
            }
        });
    }

    /**
     * Same feed dialog as the share flow, with the recipient added to the parameters under the to
     * key. Results are mapped the same way, and post_id again decides between success and cancel.
     */
    private void showInviteDialogOnUiThread(final Activity activity, final String recipient, final IShowInviteDialogCallback callback, final Game game, final RewardCampaignCode rewardCampaignCode, final String campaignMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Bundle params = buildInviteBundle(game, rewardCampaignCode);
                params.putString("to", recipient);
                WebDialog dialog = new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public final void onComplete(Bundle values, FacebookException error) {
                        if (error instanceof FacebookOperationCanceledException) {
                            callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                        } else if (error != null) {
                            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR, error));
                        } else if (values == null || values.getString("post_id") == null) {
                            callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                        } else {
                            callback.onComplete(CancelableAPIStatus.success, null);
                        }
                    }
                }).build();
                dialog.show();
            }
        });
    }

    /**
     * Signs in to the configured server with the active token and the cached profile's id and
     * email. getString throws when the profile lacks either key, and that is reported as
     * MISSING_DATA; a configuration problem is reported as INVALID_DATA. Both report null session
     * data, credentials and cookies. userInfo must already be set, so this runs only from the
     * result of fetchUserProfile.
     */
    private void loginWithFacebookAccount(Ralnevan.__private.ILoginWithSocialAccountCallback callback) {
        try {
            Ralnevan.__private.loginWithSocialAccount(Session.getActiveSession().getAccessToken(), this.userInfo.getString("id"), this.userInfo.getString("email"), "facebook", callback);
        } catch (InvalidConfigurationException e) {
            if (callback != null) {
                callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e), null, null, null);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.MISSING_DATA, e), null, null, null);
            }
        }
    }

    /**
     * Adapts fetchUserProfile to the guest-status callback. A profile, cached or fetched, becomes
     * success with that JSON, an error is passed on with a null profile, and onSuccess is ignored.
     */
    private void fetchUserDetailStatus(final Auth.IGetFacebookUserDetailStatusCallback callback) {
        fetchUserProfile(new FBRequestResult() {
            @Override
            public final void onError(Error error) {
                callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, error, null);
            }

            @Override
            public final void onResult(JSONObject result) {
                callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.success, null, result);
            }

            @Override
            public final void onSuccess() {
            }
        });
    }

    /**
     * Same adaptation as fetchUserDetailStatus, but for the simple status callback used by
     * getUserDetails.
     */
    private void fetchUserDetails(final Auth.IGetFacebookUserDetailsCallback callback) {
        fetchUserProfile(new FBRequestResult() {
            @Override
            public final void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }

            @Override
            public final void onResult(JSONObject result) {
                callback.onComplete(SimpleAPIStatus.success, null, result);
            }

            @Override
            public final void onSuccess() {
            }
        });
    }

    /** Updates the guest user's profile on the server and links it to the Facebook account. */
    private void updateGuestUserWithFacebook(String gamertag, int optIn, String token, String socialId, String email, final String firstName, final String lastName, String birthday, final Auth.IUpgradeGuestUserWithFacebookCallback callback) {
        // The second step of the guest upgrade, run after the upgrade POST succeeded. It needs a
        // current user. Only a user whose grade is 1 may be updated; any other grade gives
        // INVALID_DATA and no request is sent.
        final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();
        if (user == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
            return;
        }
        if (user.getGrade() != 1) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
            return;
        }
        try {
            RequestParams params = new RequestParams();
            params.put(MBUUser.Field.GAMERTAG.getKey(), gamertag);
            params.put(MBUUser.Field.OPTIN.getKey(), Integer.toString(optIn));
            // Gamertag and opt-in are always sent, while last name, first name and e-mail go into
            // the body only when they are non-empty, so an empty value leaves the server's copy as
            // it is.
            if (lastName != null && lastName.length() > 0) {
                params.put(MBUUser.Field.LAST_NAME.getKey(), lastName);
            }
            if (firstName != null && firstName.length() > 0) {
                params.put(MBUUser.Field.FIRST_NAME.getKey(), firstName);
            }
            if (email != null && email.length() > 0) {
                params.put(MBUUser.Field.EMAIL.getKey(), email);
            }
            RequestSender sender = Ralnevan.__private.getClientFactory().create(RequestSender.SIGNED);
            sender.setBaseUrl(UrlSigner.getUsersUrl(Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("PUT");
            httpRequest.setPath("/" + user.getId());
            httpRequest.setBody(params);
            // The social account goes in the query string, while the profile fields form the
            // request body.
            httpRequest.addQueryParam("social_account[social_type]", "facebook");
            httpRequest.addQueryParam("social_account[social_id]", socialId);
            httpRequest.addQueryParam("social_account[social_token]", token);
            // The local user object takes the new names only after the server accepted the PUT, so
            // a failed request leaves it unchanged.
            sender.send(httpRequest, new JsonResponseHandler() {
                @Override
                public final void onSuccess(String response) {
                    user.setFirstName(firstName);
                    user.setLastName(lastName);
                    callback.onComplete(SimpleAPIStatus.success, null);
                }

                @Override
                public final void onFailure(Error error, JSONObject json) {
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
    }

    /**
     * The first step of the guest upgrade. It checks that the token, the Facebook id and the
     * e-mail are all non-empty and reports MISSING_DATA for the first one that is missing. It then
     * POSTs device data and the social account to the guest-upgrade URL and, on success, chains
     * into updateGuestUserWithFacebook with the same arguments. A server failure ends the chain
     * with the server's error.
     */
    private void requestGuestUpgrade(final String gamertag, final String email, final String socialId, final String firstName, final String lastName, final String birthday, final int optIn, final Auth.IUpgradeGuestUserWithFacebookCallback callback) {
        final String token = Session.getActiveSession().getAccessToken();
        if (token == null || token.length() <= 0) {
            Logger.error(LOG_TAG, "_upgradeGuestUserWithFacebook: No Facebook access token.");
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
        } else if (socialId == null || socialId.length() <= 0) {
            Logger.error(LOG_TAG, "_upgradeGuestUserWithFacebook: No Facebook Id.");
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
        } else if (email == null || email.length() <= 0) {
            Logger.error(LOG_TAG, "_upgradeGuestUserWithFacebook: No e-mail address from Facebook.");
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
        } else {
            try {
                RequestSender sender = Ralnevan.__private.getClientFactory().create(RequestSender.SIGNED);
                sender.setBaseUrl(UrlSigner.getGuestUpgradeUrl(Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
                HttpRequest httpRequest = new HttpRequest();
                httpRequest.setMethod("POST");
                RequestParams requestParams = new RequestParams();
                addDeviceParams(requestParams);
                requestParams.put("email", email);
                requestParams.put("social_token", token);
                requestParams.put("social_id", socialId);
                requestParams.put("social_type", "facebook");
                httpRequest.setBody(requestParams);
                sender.send(httpRequest, new JsonResponseHandler() {
                    @Override
                    public final void onSuccess(String response) {
                        updateGuestUserWithFacebook(gamertag, optIn, token, socialId, email, firstName, lastName, birthday, callback);
                    }

                    @Override
                    public final void onFailure(Error error, JSONObject json) {
                        Logger.error(LOG_TAG, "upgrade error: " + json);
                        callback.onComplete(SimpleAPIStatus.error, error);
                    }
                });
            } catch (InvalidCredentialsConfigurationException e) {
                Logger.error(LOG_TAG, "_upgradeGuestUserWithFacebook: Invalid Credentials configuration.");
                e.printStackTrace();
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Releases the busy flag claimed by startOperation. Each wrapped callback calls it before
     * passing the result on, so the next operation can start once the current one has reported.
     */
    private void endOperation() {
        this.currentOperation = "";
        this.operationInProgress.set(false);
    }

    /**
     * Both permission checks return false, rather than failing, when there is no active session.
     */
    private static boolean hasFriendsPhotosPermission() {
        Session activeSession = Session.getActiveSession();
        return activeSession != null && activeSession.getPermissions().contains("friends_photos");
    }

    private static boolean hasPublishActionsPermission() {
        Session activeSession = Session.getActiveSession();
        return activeSession != null && activeSession.getPermissions().contains("publish_actions");
    }

    static boolean hasPublishPermissions() {
        return hasPublishActionsPermission();
    }

    /**
     * Gives package-level code access to the same invite bundle that the share and invite dialogs
     * use.
     */
    static Bundle buildFeedParams(FacebookSessionImpl sessionImpl, Game game, RewardCampaignCode rewardCampaignCode) {
        return sessionImpl.buildInviteBundle(game, rewardCampaignCode);
    }

    /** Registers the step that the next session result (or resumeSessionStep) runs. */
    static void setSessionStepCallback(FacebookSessionImpl sessionImpl, SessionStepCallback sessionStepCallback) {
        // Because addPendingCallback inserts at the front, several steps registered this way still
        // run in the order they were registered.
        sessionImpl.addPendingCallback(sessionStepCallback);
    }

    /** Runs the registered steps at once, as after a successful session step. */
    static void resumeSessionStep(FacebookSessionImpl sessionImpl) {
        // Passing success with no exception runs onSuccess on every queued step and empties the
        // queue.
        sessionImpl.notifyPendingCallbacks(CancelableAPIStatus.success, null);
    }

    /** Sends the guest upgrade with the user's fields once the e-mail check let it go on. */
    static void retryUpgradeGuestUserWithFacebook(FacebookSessionImpl sessionImpl, String password, int optIn, String firstName, String lastName, String nickname, String birthday, String region, String country, Auth.IUpgradeGuestUserWithFacebookCallback callback) {
        // Unlike requestGuestUpgrade, this sends everything in one POST, including password,
        // names, birthday, region and country, and leaves the follow-up to
        // UpgradeGuestUserSuccessHandler. E-mail and id are read from the cached profile with
        // optString, so a missing key sends an empty string instead of failing; userInfo itself
        // must already be set.
        MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();
        if (user == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
            return;
        }
        try {
            RequestSender sender = Ralnevan.__private.getClientFactory().create(RequestSender.SIGNED);
            sender.setBaseUrl(UrlSigner.getGuestUpgradeUrl(Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("POST");
            RequestParams requestParams = new RequestParams();
            addDeviceParams(requestParams);
            requestParams.put("email", sessionImpl.userInfo.optString("email"));
            requestParams.put("social_token", Session.getActiveSession().getAccessToken());
            requestParams.put("social_id", sessionImpl.userInfo.optString("id"));
            requestParams.put("social_type", "facebook");
            requestParams.put(MBUUser.Field.GAMERTAG.getKey(), nickname);
            requestParams.put("password", password);
            requestParams.put(MBUUser.Field.OPTIN.getKey(), Integer.toString(optIn));
            requestParams.put(MBUUser.Field.FIRST_NAME.getKey(), firstName);
            requestParams.put(MBUUser.Field.LAST_NAME.getKey(), lastName);
            requestParams.put("birthday", birthday);
            requestParams.put("region", region);
            requestParams.put("country", country);
            httpRequest.setBody(requestParams);
            sender.send(httpRequest, new UpgradeGuestUserSuccessHandler(sessionImpl, user, firstName, lastName, nickname, region, optIn, birthday, callback));
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Stores the token in the static fields, stamps the refresh time with the current clock and
     * builds a fresh active Session, which reads the same values back through SessionTokenCache. A
     * null token with zero expiry, as fetchUserProfile passes after a failed profile call, leaves
     * the new Session with nothing cached. Preferences are not touched here.
     */
    private void saveToken(String token, long expiresAt) {
        accessToken = token;
        tokenExpiresAt = expiresAt;
        tokenRefreshedAt = System.currentTimeMillis();
        createSession();
    }

    /**
     * Makes sure email is one of the requested permissions, then opens the active Session for
     * reading from the given activity. A new Session is built first when none exists or the
     * current one is closed. For example {user_likes} becomes {user_likes, email}, while {email,
     * user_likes} stays as it is.
     */
    @Override
    public void startFacebookAuth(final FacebookInitActivity facebookInitActivity, int requestCode) {
        boolean hasEmail = false;
        if (this.permissions == null) {
            this.permissions = new String[]{"email"};
        } else {
            ArrayList<String> permissionList = new ArrayList<>();
            for (String permission : this.permissions) {
                if (permission.equals("email")) {
                    hasEmail = true;
                }
                permissionList.add(permission);
            }
            if (!hasEmail) {
                permissionList.add("email");
            }
            // toArray reuses the old array when nothing was appended and allocates a new one, one
            // longer, when email was added.
            this.permissions = permissionList.toArray(this.permissions);
        }
        Logger.debug(LOG_TAG, "Authorizing Facebook with permissions: " + TextUtils.join(", ", this.permissions));
        // This callback only finishes the init activity when the session opens and logs login
        // failures. Resuming the queued operation steps is left to the callback that createSession
        // added to the session.
        Session.StatusCallback authCallback = new Session.StatusCallback() {
            @Override
            public final void call(Session session, SessionState sessionState, Exception exception) {
                switch (sessionState) {
                    case OPENED:
                    case OPENED_TOKEN_UPDATED:
                        facebookInitActivity.finishIfNotAuthorized();
                        return;
                    case CLOSED_LOGIN_FAILED:
                        if (exception instanceof FacebookOperationCanceledException) {
                            Logger.debug(FacebookSessionImpl.LOG_TAG, "Facebook auth cancel");
                            return;
                        } else {
                            Logger.debug(FacebookSessionImpl.LOG_TAG, "Facebook auth error: " + exception);
                            return;
                        }
                    default:
                        return;
                }
            }
        };
        Session activeSession = Session.getActiveSession();
        if (activeSession == null || activeSession.isClosed()) {
            activeSession = createSession();
        }
        activeSession.openForRead(new Session.OpenRequest(facebookInitActivity).setCallback(authCallback).setRequestCode(requestCode).setPermissions(Arrays.asList(this.permissions)));
    }

    /**
     * Copies every key of the active session's authorization bundle into a JSON object. With no
     * session or no bundle the result is empty. A value that put rejects stops the copy at that
     * key and keeps the keys already copied.
     */
    protected static JSONObject getAuthorizationJson() {
        Session activeSession = Session.getActiveSession();
        JSONObject jsonObject = new JSONObject();
        if (activeSession != null) {
            Bundle authorizationBundle = activeSession.getAuthorizationBundle();
            if (authorizationBundle != null) {
                try {
                    for (String key : authorizationBundle.keySet()) {
                        jsonObject.put(key, authorizationBundle.get(key));
                    }
                } catch (JSONException e) {
                    Logger.warn(LOG_TAG, "Unable to create JSON for bundle values", e);
                }
            }
        }
        return jsonObject;
    }

    /**
     * Returns the cached profile at once when there is one. Otherwise it requests the listed
     * fields of the me path and caches the response. An empty response, or one holding an error
     * object, clears the stored token through saveToken(null, 0), which also builds a new Session,
     * and reports NETWORK_UNAVAILABLE or FACEBOOK_INVALID_SESSION.
     */
    private void fetchUserProfile(final FBRequestResult requestResult) {
        if (this.userInfo != null) {
            requestResult.onResult(this.userInfo);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("fields", "picture,id,name,first_name,last_name,email,link,locale,timezone,gender,updated_time");
        request("me", bundle, HttpMethod.GET, new FBRequestResult() {
            @Override
            public final void onError(Error error) {
                Logger.debug(FacebookSessionImpl.LOG_TAG, "Error logging in: " + error);
                if (requestResult != null) {
                    requestResult.onError(error);
                }
            }

            @Override
            public final void onResult(JSONObject response) {
                Logger.trace();
                // request turns a missing graph object into an empty JSONObject, so a length of
                // zero is how a response without a body arrives here.
                if (response.length() == 0) {
                    FacebookSessionImpl.this.saveToken(null, 0);
                    requestResult.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
                    return;
                }
                try {
                    JSONObject errorObject = response.optJSONObject("error");
                    if (errorObject != null) {
                        FacebookSessionImpl.this.saveToken(null, 0);
                        // getString throws when the error object has no message; that case reaches
                        // the PARSE_ERROR branch after the token has already been cleared.
                        String errorMessage = errorObject.getString("message");
                        // The two message checks only choose the log line; the error reported is
                        // FACEBOOK_INVALID_SESSION either way.
                        if (errorMessage.indexOf("has not authorized") != -1) {
                            Logger.debug(FacebookSessionImpl.LOG_TAG, "User has revoked permissions, re-authorize");
                        } else if (errorMessage.indexOf("The session is invalid") != -1) {
                            Logger.debug(FacebookSessionImpl.LOG_TAG, "User has logged out, re-authorize");
                        }
                        requestResult.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
                        return;
                    }
                    Logger.debug(FacebookSessionImpl.LOG_TAG, "Login success");
                    FacebookSessionImpl.this.userInfo = response;
                    requestResult.onResult(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    requestResult.onError(new Error(ErrorMap.PARSE_ERROR));
                }
            }

            @Override
            public final void onSuccess() {
                if (requestResult != null) {
                    requestResult.onSuccess();
                }
            }
        });
    }

    /**
     * Deletes the app's permissions through the Graph API and, only after that request succeeds,
     * logs out locally. The revoke result JSON reaches the caller only if logout reports success.
     * A failed DELETE skips the logout, so the local session stays open.
     */
    @Override
    public void revokePermissions(Context context, final IRevokePermissionsCallback callback) {
        request("/me/permissions", null, HttpMethod.DELETE, new FBRequestResult() {
            @Override
            public final void onError(Error error) {
                callback.onComplete(CancelableAPIStatus.error, null, error);
            }

            @Override
            public final void onResult(final JSONObject result) {
                FacebookSessionImpl.this.logout(new ILogoutCallback() {
                    @Override
                    public final void onComplete(SimpleAPIStatus status, Error error) {
                        switch (status) {
                            case success:
                                callback.onComplete(CancelableAPIStatus.success, result, null);
                                return;
                            case error:
                                callback.onComplete(CancelableAPIStatus.error, null, error);
                                return;
                            default:
                                return;
                        }
                    }
                });
            }

            @Override
            public final void onSuccess() {
                callback.onComplete(CancelableAPIStatus.cancel, null, null);
            }
        });
    }

    /**
     * Clears the token saved in preferences and the cached profile before it closes the session
     * and wipes its token information. The callback always gets success, whether or not a session
     * existed.
     */
    @Override
    public void logout(ILogoutCallback callback) {
        Session activeSession = Session.getActiveSession();
        storeTokenToPrefs(null, 0);
        this.userInfo = null;
        if (activeSession != null) {
            activeSession.closeAndClearTokenInformation();
        }
        callback.onComplete(SimpleAPIStatus.success, null);
    }

    /**
     * Attaches the Facebook account to the signed-in user with a PUT to that user's path on the
     * configured server. The social account is sent only as query parameters, with no body.
     * Without a current user it fails with MISSING_DATA and sends nothing.
     */
    @Override
    public void linkCurrentUserToFacebook(String socialId, final String firstName, final String lastName, final ILinkCurrentUserToCurrentFacebookAccountCallback callback) {
        final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();
        if (user == null) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
            return;
        }
        try {
            RequestSender sender = Ralnevan.__private.getClientFactory().create(RequestSender.SIGNED);
            sender.setBaseUrl(UrlSigner.getUsersUrl(Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("PUT");
            httpRequest.setPath("/" + user.getId());
            SocialAccount socialAccount = new SocialAccount(socialId, Session.getActiveSession().getAccessToken(), "facebook");
            httpRequest.addQueryParam("social_account[social_type]", socialAccount.getSocialType());
            httpRequest.addQueryParam("social_account[social_id]", socialAccount.getSocialId());
            httpRequest.addQueryParam("social_account[social_token]", socialAccount.getSocialToken());
            // The caller is told of success before the local user's names are set, so code in the
            // callback that reads the user at once still sees the old names.
            sender.send(httpRequest, new JsonResponseHandler() {
                @Override
                public final void onSuccess(String response) {
                    callback.onComplete(SimpleAPIStatus.success, null);
                    user.setFirstName(firstName);
                    user.setLastName(lastName);
                    Logger.info("RalnevanJsonHttpResponseHandler", "Link account success! " + response);
                }

                @Override
                public final void onFailure(Error error, JSONObject json) {
                    Logger.error("RalnevanJsonHttpResponseHandler", "Error: Failed to link accounts: " + json.toString());
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Adds device fields to an upgrade request: the time zone as whole seconds of offset from UTC
     * at this moment, so daylight saving is included, plus model, OS version, device id and
     * locale. For example a zone at UTC+5:30 sends "offset 19800" and one at UTC-8 sends "offset
     * -28800". An empty default locale is replaced by en_US and logged.
     */
    static void addDeviceParams(RequestParams requestParams) {
        TimeZone timeZone = TimeZone.getDefault();
        String locale = Locale.getDefault().toString();
        if (locale.length() == 0) {
            locale = "en_US";
            Logger.error(LOG_TAG, "Unable to get default locale for this device, using en_US instead");
        }
        requestParams.put("timezone", "offset " + (timeZone.getOffset(System.currentTimeMillis()) / 1000));
        requestParams.put("device_type", Build.MODEL);
        requestParams.put("os_version", DeviceInfo.getOsVersion());
        requestParams.put("id", DeviceInfo.getDeviceId(Ralnevan.__private.getContext()));
        requestParams.put("locale", locale);
    }

    /**
     * When the session is not open, this queues a step and starts FacebookInitActivity to log in.
     * On login success the new token is written to preferences and the profile fetched. Login
     * error and cancel both end as SimpleAPIStatus.error, cancel with FACEBOOK_CANCEL.
     */
    @Override
    public void getUserDetails(final Auth.IGetFacebookUserDetailsCallback callback) {
        if (!startOperation("GetFacebookUserDetails")) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS), null);
            return;
        }
        // Each path below that reports a result goes through this wrapper, so the busy flag is
        // released before the caller hears back.
        final Auth.IGetFacebookUserDetailsCallback wrappedCallback = new Auth.IGetFacebookUserDetailsCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, Error error, JSONObject details) {
                FacebookSessionImpl.this.endOperation();
                callback.onComplete(status, error, details);
            }
        };
        isSessionValid(new IIsSessionValidCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, boolean isValid) {
                if (!isValid) {
                    FacebookSessionImpl.this.addPendingCallback(new SessionStepCallback() {
                        @Override
                        public final void onSuccess() {
                            FacebookSessionImpl.this.storeTokenToPrefs(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                            FacebookSessionImpl.this.fetchUserDetails(wrappedCallback);
                        }

                        @Override
                        public final void onError(Error error) {
                            wrappedCallback.onComplete(SimpleAPIStatus.error, error, null);
                        }

                        @Override
                        public final void onCancel() {
                            wrappedCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL), null);
                        }
                    });
                    // FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an
                    // activity. The queued step runs when the session opened by that activity
                    // changes state.
                    FacebookSessionImpl.this.context.startActivity(new Intent(FacebookSessionImpl.this.context, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
                FacebookSessionImpl.this.fetchUserDetails(wrappedCallback);
            }
        });
    }

    /**
     * Same flow as getUserDetails, but it reports through the guest-status enum, and a cancelled
     * login becomes the cancelled status with no error instead of an error.
     */
    @Override
    public void getUserDetailStatus(final Auth.IGetFacebookUserDetailStatusCallback callback) {
        if (!startOperation("CheckGuestUserFacebookStatus")) {
            callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS), null);
            return;
        }
        final Auth.IGetFacebookUserDetailStatusCallback wrappedCallback = new Auth.IGetFacebookUserDetailStatusCallback() {
            @Override
            public final void onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus status, Error error, JSONObject details) {
                FacebookSessionImpl.this.endOperation();
                callback.onComplete(status, error, details);
            }
        };
        isSessionValid(new IIsSessionValidCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, boolean isValid) {
                if (!isValid) {
                    FacebookSessionImpl.this.addPendingCallback(new SessionStepCallback() {
                        @Override
                        public final void onSuccess() {
                            FacebookSessionImpl.this.storeTokenToPrefs(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                            FacebookSessionImpl.this.fetchUserDetailStatus(wrappedCallback);
                        }

                        @Override
                        public final void onError(Error error) {
                            wrappedCallback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, error, null);
                        }

                        @Override
                        public final void onCancel() {
                            wrappedCallback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.cancelled, null, null);
                        }
                    });
                    FacebookSessionImpl.this.context.startActivity(new Intent(FacebookSessionImpl.this.context, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    FacebookSessionImpl.this.fetchUserDetailStatus(wrappedCallback);
                }
            }
        });
    }

    /**
     * Same guarded login-then-continue flow, ending in requestGuestUpgrade. Unlike the other
     * operations, it starts the login activity from Ralnevan.__private.getContext() instead of the
     * stored context.
     */
    @Override
    public void upgradeGuestUserWithFacebook(final String gamertag, final String email, final String socialId, final String firstName, final String lastName, final String birthday, final int optIn, final Auth.IUpgradeGuestUserWithFacebookCallback callback) {
        if (!startOperation("UpgradeGuestUserWithFacebook")) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
            return;
        }
        final Auth.IUpgradeGuestUserWithFacebookCallback wrappedCallback = new Auth.IUpgradeGuestUserWithFacebookCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, Error error) {
                FacebookSessionImpl.this.endOperation();
                callback.onComplete(status, error);
            }
        };
        isSessionValid(new IIsSessionValidCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, boolean isValid) {
                if (!isValid) {
                    FacebookSessionImpl.this.addPendingCallback(new SessionStepCallback() {
                        @Override
                        public final void onSuccess() {
                            // The fresh token is written to preferences before the upgrade request
                            // reads it back from the active session.
                            FacebookSessionImpl.this.storeTokenToPrefs(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                            FacebookSessionImpl.this.requestGuestUpgrade(gamertag, email, socialId, firstName, lastName, birthday, optIn, wrappedCallback);
                        }

                        @Override
                        public final void onError(Error error) {
                            wrappedCallback.onComplete(SimpleAPIStatus.error, error);
                        }

                        @Override
                        public final void onCancel() {
                            wrappedCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL));
                        }
                    });
                    Ralnevan.__private.getContext().startActivity(new Intent(Ralnevan.__private.getContext(), FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
                FacebookSessionImpl.this.requestGuestUpgrade(gamertag, email, socialId, firstName, lastName, birthday, optIn, wrappedCallback);
            }
        });
    }

    /**
     * Runs an asynchronous GET on the active session. A Graph error is logged with its code and
     * reported as a plain FACEBOOK_ERROR without the original message, and a response with no
     * graph object is delivered as an empty JSONObject rather than null.
     */
    @Override
    public void request(String graphPath, final FBRequestResult requestResult) {
        Request.newGraphPathRequest(Session.getActiveSession(), graphPath, new Request.Callback() {
            @Override
            public final void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Logger.error(FacebookSessionImpl.LOG_TAG, "Facebook error " + error.getErrorCode() + ": " + error.getErrorMessage());
                    requestResult.onError(new Error(ErrorMap.FACEBOOK_ERROR));
                    return;
                }
                GraphObject graphObject = response.getGraphObject();
                if (graphObject != null) {
                    requestResult.onResult(graphObject.getInnerJSONObject());
                } else {
                    requestResult.onResult(new JSONObject());
                }
            }
        }).executeAsync();
    }

    /**
     * Same result mapping as the overload above, with explicit parameters and HTTP method. Neither
     * overload ever calls onSuccess on the result.
     */
    @Override
    public void request(String graphPath, Bundle parameters, HttpMethod httpMethod, final FBRequestResult requestResult) {
        new Request(Session.getActiveSession(), graphPath, parameters, httpMethod, new Request.Callback() {
            @Override
            public final void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Logger.error(FacebookSessionImpl.LOG_TAG, "Facebook error " + error.getErrorCode() + ": " + error.getErrorMessage());
                    requestResult.onError(new Error(ErrorMap.FACEBOOK_ERROR));
                    return;
                }
                GraphObject graphObject = response.getGraphObject();
                if (graphObject != null) {
                    requestResult.onResult(graphObject.getInnerJSONObject());
                } else {
                    requestResult.onResult(new JSONObject());
                }
            }
        }).executeAsync();
    }

    /**
     * Builds a Session on the stored context that reads and writes tokens through the shared
     * SessionTokenCache, makes it the active session and returns it. Its status callback is what
     * drains pendingCallbacks: a cancel exception resumes them with cancel, any other
     * FacebookException with error, and an opened or token-updated state with success. Other
     * states without an exception leave the queue waiting.
     */
    private Session createSession() {
        Session.Builder builder = new Session.Builder(this.context);
        if (tokenCache == null) {
            tokenCache = new SessionTokenCache();
        }
        Session session = builder.setTokenCachingStrategy(tokenCache).build();
        session.addCallback(new Session.StatusCallback() {
            @Override
            public final void call(Session session, SessionState sessionState, Exception exception) {
                if (exception instanceof FacebookOperationCanceledException) {
                    FacebookSessionImpl.this.notifyPendingCallbacks(CancelableAPIStatus.cancel, exception);
                } else if ((exception instanceof FacebookAuthorizationException) || (exception instanceof FacebookException)) {
                    FacebookSessionImpl.this.notifyPendingCallbacks(CancelableAPIStatus.error, exception);
                } else if (sessionState == SessionState.OPENED || sessionState == SessionState.OPENED_TOKEN_UPDATED) {
                    FacebookSessionImpl.this.notifyPendingCallbacks(CancelableAPIStatus.success, null);
                }
            }
        });
        // Replacing the active session means any later Session.getActiveSession call, including
        // the one in isSessionValid, sees this one.
        Session.setActiveSession(session);
        return session;
    }

    /**
     * Copies keys from source into target only where target lacks them, so target's values win. A
     * null target starts empty and a null source changes nothing. For example {id:1} merged with
     * {id:2, name:A} gives {id:1, name:A}. The target is changed in place and returned.
     */
    private static JSONObject mergeJson(JSONObject target, JSONObject source) {
        if (target == null) {
            target = new JSONObject();
        }
        if (source != null) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!target.has(key)) {
                    try {
                        target.put(key, source.get(key));
                    } catch (JSONException e) {
                        Logger.info(LOG_TAG, "Failed to add value for key " + key, e);
                    }
                }
            }
        }
        return target;
    }

    /**
     * Produces the user JSON handed to callers: a fresh object with primary's keys, then
     * secondary's keys that are not already present, then alias keys filled from the Graph fields
     * when absent. For example first_name Ann gives firstName Ann, id 42 gives social_id 42, and
     * name gives fullname. gamertag comes from username when present and is otherwise empty.
     */
    static JSONObject massageUserJson(JSONObject primary, JSONObject secondary) {
        JSONObject merged = mergeJson(mergeJson(new JSONObject(), primary), secondary);
        try {
            if (!merged.has("photo_url")) {
                // The picture is read only from secondary; optString turns a non-string value into
                // its JSON text.
                merged.put("photo_url", secondary != null ? secondary.optString("picture", "") : "");
            }
            if (!merged.has("fullname")) {
                merged.put("fullname", merged.optString("name", ""));
            }
            if (!merged.has("gamertag")) {
                merged.put("gamertag", merged.optString("username", ""));
            }
            if (!merged.has("firstName")) {
                merged.put("firstName", merged.optString("first_name", ""));
            }
            if (!merged.has("lastName")) {
                merged.put("lastName", merged.optString("last_name", ""));
            }
            // The alias and its source key are the same here, so this only adds an empty birthday
            // when none exists.
            if (!merged.has("birthday")) {
                merged.put("birthday", merged.optString("birthday", ""));
            }
            if (!merged.has("social_id")) {
                merged.put("social_id", merged.optString("id", ""));
            }
            return merged;
        } catch (JSONException e) {
            Logger.warn(LOG_TAG, "Failed to massage JSON data.", e);
            return merged;
        }
    }

    /**
     * A three-stage login: open a Facebook session if needed, fetch the profile, then sign in to
     * the configured server with the token and profile. Unlike the other operations, it checks the
     * active session directly instead of through isSessionValid. On both success and server error
     * the caller gets the user JSON merged by massageUserJson.
     */
    @Override
    public void loginToRalnevanWithFacebook(final ILoginToRalnevanWithFacebookCallback callback) {
        if (!startOperation("LoginToRalnevanWithFacebook")) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS), null, null, null, null);
            return;
        }
        final ILoginToRalnevanWithFacebookCallback wrappedCallback = new ILoginToRalnevanWithFacebookCallback() {
            @Override
            public final void onComplete(CancelableAPIStatus status, Error error, JSONObject userJson, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                FacebookSessionImpl.this.endOperation();
                callback.onComplete(status, error, userJson, sessionData, credentials, cookieStore);
            }

            @Override
            public final void onError(Error error, JSONObject userJson) {
                FacebookSessionImpl.this.endOperation();
                callback.onError(error, userJson);
            }
        };
        final FBRequestResult profileResult = new FBRequestResult() {
            @Override
            public final void onSuccess() {
                // fetchUserProfile forwards onSuccess from the Graph request; this operation
                // treats it as a cancel.
                wrappedCallback.onComplete(CancelableAPIStatus.cancel, null, null, null, null, null);
            }

            @Override
            public final void onError(Error error) {
                wrappedCallback.onComplete(CancelableAPIStatus.error, error, null, null, null, null);
            }

            @Override
            public final void onResult(final JSONObject profile) {
                FacebookSessionImpl.this.loginWithFacebookAccount(new Ralnevan.__private.ILoginWithSocialAccountCallback() {
                    @Override
                    public final void onComplete(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                        // After fetchUserProfile, profile and userInfo are the same object, so
                        // this merge only adds the alias keys.
                        wrappedCallback.onComplete(status, error, FacebookSessionImpl.massageUserJson(profile, FacebookSessionImpl.this.userInfo), sessionData, credentials, cookieStore);
                    }

                    @Override
                    public final void onError(Error error, UserData userData) {
                        JSONObject userJson = null;
                        try {
                            userJson = userData.toJson();
                        } catch (JSONException e) {
                            // user data that can't be serialized is left out
                        }
                        // If toJson failed, userJson is null and mergeJson skips it, so the error
                        // still carries the Facebook profile.
                        wrappedCallback.onError(error, FacebookSessionImpl.massageUserJson(profile, userJson));
                    }
                });
            }
        };
        // This check runs after startOperation, so a login started here holds the busy flag until
        // the queued step has finished the whole chain.
        if (!Session.getActiveSession().isOpened()) {
            addPendingCallback(new SessionStepCallback() {
                @Override
                public final void onSuccess() {
                    FacebookSessionImpl.this.storeTokenToPrefs(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                    FacebookSessionImpl.this.fetchUserProfile(profileResult);
                }

                @Override
                public final void onError(Error error) {
                    wrappedCallback.onComplete(CancelableAPIStatus.error, error, null, null, null, null);
                }

                @Override
                public final void onCancel() {
                    wrappedCallback.onComplete(CancelableAPIStatus.cancel, null, null, null, null, null);
                }
            });
            this.context.startActivity(new Intent(this.context, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        fetchUserProfile(profileResult);
    }

    /**
     * Saves the token and expiry that the constructor reads back on the next start; commit writes
     * them synchronously on the calling thread. Each queued step calls it after a login succeeds,
     * and logout calls it with null and zero.
     */
    private void storeTokenToPrefs(String token, long expiresAt) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("fb_access_token", token);
        edit.putLong("fb_access_expires", expiresAt);
        edit.commit();
    }

    /**
     * Registers a new server account tied to the Facebook account in one call through the session
     * handler. The caller learns only success or failure. A cancelled registration is reported as
     * an error with LOGINREG_REGISTRATION_CANCELLED.
     */
    @Override
    public void registerUserWithFacebook(String gamertag, String email, String socialId, String firstName, String lastName, String birthday, boolean optIn, final Ralnevan.__private.IRegisterUserWithFacebookCallback callback) {
        try {
            SessionHandler sessionHandler = Ralnevan.__private.getSessionHandler();
            MBUUser user = new MBUUser();
            user.setGamertag(gamertag);
            user.setEmail(email);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setOptIn(optIn);
            // The birthday must be month/day/year in exactly three parts and is reordered to
            // year-month-day without padding. For example 7/4/1990 becomes 1990-7-4, while null or
            // 1990-07-04 falls back to 1980-1-1.
            if (birthday == null || birthday.split("\\/").length != 3) {
                birthday = "1980-1-1";
            } else {
                String[] split = birthday.split("\\/");
                birthday = split[2] + "-" + split[0] + "-" + split[1];
            }
            user.setBirthday(birthday);
            sessionHandler.registerNewUserWithSocialAccount(user, new SocialAccount(socialId, Session.getActiveSession().getAccessToken(), "facebook"), new SessionHandler.IRegisterNewUserWithSocialAccountCallback() {
                @Override
                public final void onLogin(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                    switch (status) {
                        case cancel:
                            Logger.debug(FacebookSessionImpl.LOG_TAG, "Registration cancelled");
                            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_REGISTRATION_CANCELLED));
                            return;
                        case error:
                            Logger.debug(FacebookSessionImpl.LOG_TAG, "Registration error", error);
                            callback.onComplete(SimpleAPIStatus.error, error);
                            return;
                        case success:
                            Logger.debug(FacebookSessionImpl.LOG_TAG, "Registration complete: " + sessionData.user);
                            callback.onComplete(SimpleAPIStatus.success, null);
                            return;
                        default:
                            return;
                    }
                }
            });
        } catch (InvalidConfigurationException e) {
            Logger.warn(LOG_TAG, "Invalid configuration creating new login handler", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION));
        }
    }

    /**
     * Unlike the other operations, a closed session fails at once with FACEBOOK_INVALID_SESSION
     * instead of starting a login. The friends fetch is queued as a pending step. It runs at once
     * when friends_photos is already granted; otherwise it runs when the session callback reports
     * the outcome of the extra permission request.
     */
    @Override
    public void getFriends(final Activity activity, int start, int count, final IGetFriendsCallback callback) {
        if (!startOperation("GetFriends")) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS), null);
            return;
        }
        final IGetFriendsCallback wrappedCallback = new IGetFriendsCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, Error error, List<FacebookUser> friends) {
                FacebookSessionImpl.this.endOperation();
                callback.onComplete(status, error, friends);
            }
        };
        isSessionValid(new IIsSessionValidCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, boolean isValid) {
                if (!isValid) {
                    wrappedCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_INVALID_SESSION), null);
                    return;
                }
                final Bundle bundle = new Bundle();
                bundle.putString("fields", "id, name, picture");
                FacebookSessionImpl.this.addPendingCallback(new SessionStepCallback() {
                    @Override
                    public final void onSuccess() {
                        new Request(Session.getActiveSession(), "me/friends", bundle, null, new Request.Callback() {
                            @Override
                            public final void onCompleted(Response response) {
                                if (response.getError() != null) {
                                    wrappedCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR), null);
                                    return;
                                }
                                // Each friend gets empty strings for a missing id or name and
                                // takes the picture URL from picture.data.url through
                                // getNestedString. A response with no data list gives an empty
                                // list that is still reported as success.
                                List<FacebookUser> friends = new ArrayList<>();
                                GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
                                if (multiResult != null) {
                                    GraphObjectList<GraphObject> data = multiResult.getData();
                                    if (data != null) {
                                        for (GraphObject graphObject : data) {
                                            FacebookUser facebookUser = new FacebookUser();
                                            JSONObject innerJSONObject = graphObject.getInnerJSONObject();
                                            facebookUser.setUid(innerJSONObject.optString("id", ""));
                                            facebookUser.setName(innerJSONObject.optString("name", ""));
                                            facebookUser.setPicture(FacebookSessionImpl.getNestedString(innerJSONObject, "", new String[]{"picture", "data", "url"}));
                                            friends.add(facebookUser);
                                        }
                                    }
                                }
                                wrappedCallback.onComplete(SimpleAPIStatus.success, null, friends);
                            }
                        }).executeAsync();
                    }

                    @Override
                    public final void onError(Error error) {
                        wrappedCallback.onComplete(SimpleAPIStatus.error, error, null);
                    }

                    @Override
                    public final void onCancel() {
                        wrappedCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL), null);
                    }
                });
                if (!FacebookSessionImpl.hasFriendsPhotosPermission()) {
                    // startSession must run before the permission request, so that
                    // onActivityResult passes this activity's result on to the session.
                    FacebookSessionImpl.this.startSession(activity);
                    Session.getActiveSession().requestNewReadPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList("friends_photos")));
                    return;
                }
                FacebookSessionImpl.this.notifyPendingCallbacks(CancelableAPIStatus.success, null);
            }
        });
    }

    /**
     * Fetches the facebook campaign first, because the dialog needs its game and reward code. A
     * campaign failure ends the operation with an error before any session check. With a valid
     * session the dialog is shown at once; otherwise it is shown after login.
     */
    @Override
    public void showShareDialog(final Activity activity, final IShowShareDialogCallback callback) {
        if (!startOperation("ShowShareDialog")) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
            return;
        }
        final IShowShareDialogCallback wrappedCallback = new IShowShareDialogCallback() {
            @Override
            public final void onComplete(CancelableAPIStatus status, Error error) {
                FacebookSessionImpl.this.endOperation();
                callback.onComplete(status, error);
            }
        };
        Service.__private.getCampaign("facebook", new Service.__private.ICampaignCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, Error error, final String campaignMessage, final RewardCampaignCode rewardCampaignCode, final Game game) {
                if (status != SimpleAPIStatus.success) {
                    wrappedCallback.onComplete(CancelableAPIStatus.error, error);
                } else {
                    FacebookSessionImpl.this.isSessionValid(new IIsSessionValidCallback() {
                        @Override
                        public final void onComplete(SimpleAPIStatus sessionStatus, boolean isValid) {
                            if (!isValid) {
                                FacebookSessionImpl.this.addPendingCallback(new SessionStepCallback() {
                                    @Override
                                    public final void onSuccess() {
                                        FacebookSessionImpl.this.storeTokenToPrefs(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                                        FacebookSessionImpl.this.showShareDialogOnUiThread(activity, wrappedCallback, game, rewardCampaignCode, campaignMessage);
                                    }

                                    @Override
                                    public final void onError(Error sessionError) {
                                        wrappedCallback.onComplete(CancelableAPIStatus.error, sessionError);
                                    }

                                    @Override
                                    public final void onCancel() {
                                        wrappedCallback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                                    }
                                });
                                FacebookSessionImpl.this.context.startActivity(new Intent(FacebookSessionImpl.this.context, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                return;
                            }
                            FacebookSessionImpl.this.showShareDialogOnUiThread(activity, wrappedCallback, game, rewardCampaignCode, campaignMessage);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same campaign-then-session flow as the share dialog, with the recipient passed on to the
     * dialog.
     */
    @Override
    public void showInviteDialog(final Activity activity, final String recipient, final IShowInviteDialogCallback callback) {
        if (!startOperation("ShowInviteDialog")) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
            return;
        }
        final IShowInviteDialogCallback wrappedCallback = new IShowInviteDialogCallback() {
            @Override
            public final void onComplete(CancelableAPIStatus status, Error error) {
                FacebookSessionImpl.this.endOperation();
                callback.onComplete(status, error);
            }
        };
        Service.__private.getCampaign("facebook", new Service.__private.ICampaignCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, Error error, final String campaignMessage, final RewardCampaignCode rewardCampaignCode, final Game game) {
                if (status != SimpleAPIStatus.success) {
                    wrappedCallback.onComplete(CancelableAPIStatus.error, error);
                } else {
                    FacebookSessionImpl.this.isSessionValid(new IIsSessionValidCallback() {
                        @Override
                        public final void onComplete(SimpleAPIStatus sessionStatus, boolean isValid) {
                            // The dialog step is always queued. It is then either released at once
                            // through notifyPendingCallbacks when the session is open, or left for
                            // the login that FacebookInitActivity starts.
                            FacebookSessionImpl.this.addPendingCallback(new SessionStepCallback() {
                                @Override
                                public final void onSuccess() {
                                    FacebookSessionImpl.this.storeTokenToPrefs(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                                    FacebookSessionImpl.this.showInviteDialogOnUiThread(activity, recipient, wrappedCallback, game, rewardCampaignCode, campaignMessage);
                                }

                                @Override
                                public final void onCancel() {
                                    wrappedCallback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                                }

                                @Override
                                public final void onError(Error sessionError) {
                                    wrappedCallback.onComplete(CancelableAPIStatus.error, sessionError);
                                }
                            });
                            if (!isValid) {
                                FacebookSessionImpl.this.context.startActivity(new Intent(FacebookSessionImpl.this.context, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } else {
                                FacebookSessionImpl.this.notifyPendingCallbacks(CancelableAPIStatus.success, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The caller's params bundle goes to the requests dialog as it is.
     */
    @Override
    public void showRequestsDialog(final Activity activity, final String recipients, final Bundle params, final IShowRequestsDialogCallback callback) {
        if (!startOperation("ShowRequestsDialog")) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
            return;
        }
        final IShowRequestsDialogCallback wrappedCallback = new IShowRequestsDialogCallback() {
            @Override
            public final void onComplete(CancelableAPIStatus status, Error error) {
                FacebookSessionImpl.this.endOperation();
                callback.onComplete(status, error);
            }
        };
        isSessionValid(new IIsSessionValidCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, boolean isValid) {
                // As in showInviteDialog, the step is queued in both cases and released
                // immediately only when the session is already open.
                FacebookSessionImpl.this.addPendingCallback(new SessionStepCallback() {
                    @Override
                    public final void onSuccess() {
                        FacebookSessionImpl.this.storeTokenToPrefs(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                        FacebookSessionImpl.this.showRequestsDialogOnUiThread(activity, params, wrappedCallback);
                    }

                    @Override
                    public final void onCancel() {
                        wrappedCallback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                    }

                    @Override
                    public final void onError(Error error) {
                        wrappedCallback.onComplete(CancelableAPIStatus.error, error);
                    }
                });
                if (!isValid) {
                    FacebookSessionImpl.this.context.startActivity(new Intent(FacebookSessionImpl.this.context, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    FacebookSessionImpl.this.notifyPendingCallbacks(CancelableAPIStatus.success, null);
                }
            }
        });
    }

    /**
     * Passes a result to the active session only for activity classes that startSession
     * registered, using up one registration each time. For example two startSession calls from the
     * same class let two results through, and a third is ignored. Results from unregistered
     * classes are dropped without a log line.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        String canonicalName = activity.getClass().getCanonicalName();
        int count = this.activityCounts.containsKey(canonicalName) ? this.activityCounts.get(canonicalName).intValue() : 0;
        if (count > 0) {
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
            if (count > 1) {
                this.activityCounts.put(canonicalName, Integer.valueOf(count - 1));
            } else {
                this.activityCounts.remove(canonicalName);
            }
        }
    }

    /**
     * Registers one more expected result for the activity's class. Classes are compared by
     * canonical name, so different instances of one class share a count.
     */
    @Override
    public void startSession(Activity activity) {
        String canonicalName = activity.getClass().getCanonicalName();
        int count = this.activityCounts.containsKey(canonicalName) ? this.activityCounts.get(canonicalName).intValue() + 1 : 1;
        this.activityCounts.put(canonicalName, Integer.valueOf(count));
    }

    /**
     * Logs in if needed and then fetches the profile, so success means both the session and the
     * Graph profile request worked. The profile is cached in userInfo and is not returned to the
     * caller.
     */
    @Override
    public void loginToFacebook(Activity activity, final ILoginToFacebookCallback callback) {
        if (!startOperation("LoginToFacebook")) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
            return;
        }
        final ILoginToFacebookCallback wrappedCallback = new ILoginToFacebookCallback() {
            @Override
            public final void onComplete(CancelableAPIStatus status, Error error) {
                FacebookSessionImpl.this.endOperation();
                callback.onComplete(status, error);
            }
        };
        final FBRequestResult profileResult = new FBRequestResult() {
            @Override
            public final void onSuccess() {
                wrappedCallback.onComplete(CancelableAPIStatus.cancel, null);
            }

            @Override
            public final void onError(Error error) {
                wrappedCallback.onComplete(CancelableAPIStatus.error, error);
            }

            @Override
            public final void onResult(JSONObject profile) {
                wrappedCallback.onComplete(CancelableAPIStatus.success, null);
            }
        };
        isSessionValid(new IIsSessionValidCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, boolean isValid) {
                if (!isValid) {
                    FacebookSessionImpl.this.addPendingCallback(new SessionStepCallback() {
                        @Override
                        public final void onSuccess() {
                            FacebookSessionImpl.this.storeTokenToPrefs(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                            FacebookSessionImpl.this.fetchUserProfile(profileResult);
                        }

                        @Override
                        public final void onError(Error error) {
                            wrappedCallback.onComplete(CancelableAPIStatus.error, error);
                        }

                        @Override
                        public final void onCancel() {
                            wrappedCallback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL));
                        }
                    });
                    FacebookSessionImpl.this.context.startActivity(new Intent(FacebookSessionImpl.this.context, FacebookInitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
                FacebookSessionImpl.this.fetchUserProfile(profileResult);
            }
        });
    }

    /**
     * Answers synchronously and always with success status. Validity is only whether the active
     * session is open, with no network call and no expiry check.
     */
    @Override
    public void isSessionValid(IIsSessionValidCallback callback) {
        callback.onComplete(SimpleAPIStatus.success, Session.getActiveSession().isOpened());
    }

    /**
     * Atomically claims the single busy flag, so a second operation fails until endOperation runs.
     * For example, calling getFriends while a LoginToFacebook is waiting on FacebookInitActivity
     * logs that LoginToFacebook is in progress and returns false.
     */
    private boolean startOperation(String operation) {
        if (!this.operationInProgress.compareAndSet(false, true)) {
            Logger.error(LOG_TAG, this.currentOperation + " operation is already in progress, unable to start " + operation + ".");
            return false;
        }
        Logger.info(LOG_TAG, operation + " operation started");
        this.currentOperation = operation;
        return true;
    }

    /**
     * Copies and empties the queue under the lock, then runs the copies outside it, so steps added
     * while these run wait for the next session event instead of running in this pass. The copy is
     * walked from the end, and since addPendingCallback inserts at the front, the oldest step runs
     * first. An error status wraps the exception, which may be null, in a FACEBOOK_ERROR.
     */
    private void notifyPendingCallbacks(CancelableAPIStatus status, Exception exception) {
        ArrayList callbacks;
        synchronized (this.pendingCallbacks) {
            callbacks = (ArrayList) this.pendingCallbacks.clone();
            this.pendingCallbacks.clear();
        }
        for (int index = callbacks.size() - 1; index >= 0; index--) {
            SessionStepCallback sessionStepCallback = (SessionStepCallback) callbacks.get(index);
            switch (status) {
                case cancel:
                    sessionStepCallback.onCancel();
                    break;
                case error:
                    sessionStepCallback.onError(new Error(ErrorMap.FACEBOOK_ERROR, exception));
                    break;
                case success:
                    sessionStepCallback.onSuccess();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inserts at index 0; notifyPendingCallbacks reverses that, so steps run in the order they
     * were added.
     */
    private void addPendingCallback(SessionStepCallback sessionStepCallback) {
        synchronized (this.pendingCallbacks) {
            this.pendingCallbacks.add(0, sessionStepCallback);
        }
    }
}
