package com.ralnevan.ww.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonAuth;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.WWRalnevan;
import com.ralnevan.ww.android.network.NetworkClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token authorization and device users on the social server, and the credentials kept on the
 * device (the guest account and the cached session).
 */
@PrivateAPI
public class WWAuth {
    /**
     * Static and shared by every caller. It stays null until initialize runs, so
     * deleteGuestCredentials needs a fallback.
     */
    private static Context context;

    /** Keeps the context and deletes the stored guest credentials (e.g. once a guest upgraded). */
    public static void initialize(Context ctx) {
        context = ctx;
        // Every initialize deletes the stored guest account, so a guest saved before this call is
        // gone afterwards.
        MBUUser.clearGuestAccount(ctx);
    }

    /** Deletes the guest account's gamertag and password and the cached session credentials. */
    public static void clearCredentials(Context ctx) {
        MBUUser.clearGuestAccount(ctx);
        CacheManager.clearCredentials(ctx);
    }

    /**
     * Completes on the calling thread, with no request. It always reports success with a null
     * error.
     */
    public static void deleteGuestCredentials(CommonAuth.IDeleteGuestCredentialsCallback callback) {
        // Before initialize has run, context is null and WWRalnevan's app context is used instead.
        MBUUser.clearGuestAccount(context != null ? context : WWRalnevan.__private.getAppContext());
        callback.onGuestCredentialsDeleted(SimpleAPIStatus.success, null);
    }

    /**
     * Has the logged-in user authorize the request token (POST host/provider/oauth/authorize); the
     * callback gets the verifier the server gives for it.
     *
     * @throws InvalidParameterException for a null or empty token
     */
    public static void authorizeToken(String requestToken, NetworkClient client, String host, String provider,
            final CommonAuth.IAuthorizeTokenCallback callback) throws InvalidParameterException {
        // Checked before the request is built, so a bad token reaches the caller as an exception,
        // never through the callback.
        if (requestToken == null || requestToken.length() == 0) {
            throw new InvalidParameterException("No request token to authorize");
        }
        new SocialRequest(client, "POST", host, provider, "oauth/authorize").query("oauth_token", requestToken)
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        // getString throws JSONException when "verifier" is missing, so success is
                        // only reported with a verifier in hand.
                        callback.onTokenAuthorized(SimpleAPIStatus.success, null, json.getString("verifier"));
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onTokenAuthorized(SimpleAPIStatus.error, error, null);
                    }
                });
    }

    /**
     * Adapter for Auth.IAuthorizeTokenCallback. It has the same token check and request, and hands
     * status, error and verifier to onComplete unchanged.
     */
    public static void authorizeToken(String requestToken, NetworkClient client, String host, String provider,
            final Auth.IAuthorizeTokenCallback callback) throws InvalidParameterException {
        authorizeToken(requestToken, client, host, provider, new CommonAuth.IAuthorizeTokenCallback() {
            @Override
            public void onTokenAuthorized(SimpleAPIStatus status, Error error, String verifier) {
                callback.onComplete(status, error, verifier);
            }
        });
    }

    /**
     * The server's count of the users registered from the device (GET
     * host/baseUrlVirtual/devices/deviceCode/users), sent with the SDK's client.
     */
    public static void getNumberOfDeviceAssociatedUsers(String host, String baseUrlVirtual, String deviceCode,
            final CommonAuth.IGetNumberOfDeviceAssociatedUsersCallback callback) {
        // This request uses the SDK's client factory, not a caller-supplied client like the other
        // requests here.
        new SocialRequest(Ralnevan.__private.getClientFactory(), "GET", host, baseUrlVirtual, "devices", deviceCode, "users").send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The whole answer object is passed on unparsed, so reading the count is
                        // left to the callback.
                        callback.onDeviceAssociatedUsersReceived(SimpleAPIStatus.success, null, json);
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onDeviceAssociatedUsersReceived(SimpleAPIStatus.error, error, null);
                    }
                });
    }
}
