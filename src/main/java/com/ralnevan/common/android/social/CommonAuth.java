/*
 * Static wrapper over WWAuth that removes guest credentials, sets up auth with an Android Context,
 * authorizes a request token and counts the users tied to a device code. Each method hands its
 * arguments unchanged to the same-named WWAuth method. Only authorizeToken declares
 * InvalidParameterException, which can only come from that delegate call.
 */
package com.ralnevan.common.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.social.WWAuth;

import org.json.JSONObject;

@PrivateAPI
public class CommonAuth {
    /**
     * Deletes the guest credentials.
     */
    public static void deleteGuestCredentials(IDeleteGuestCredentialsCallback callback) {
        WWAuth.deleteGuestCredentials(callback);
    }

    /**
     * Initializes authentication with the given context.
     */
    public static void initialize(Context ctx) {
        WWAuth.initialize(ctx);
    }

    /**
     * Authorizes the token.
     */
    public static void authorizeToken(String requestToken, NetworkClient client, String host, String provider,
            IAuthorizeTokenCallback callback) throws InvalidParameterException {
        WWAuth.authorizeToken(requestToken, client, host, provider, callback);
    }

    /**
     * Unlike the other calls, it takes no NetworkClient or provider and passes host,
     * baseUrlVirtual and deviceCode straight through.
     */
    public static void getNumberOfDeviceAssociatedUsers(String host, String baseUrlVirtual, String deviceCode,
            IGetNumberOfDeviceAssociatedUsersCallback callback) {
        WWAuth.getNumberOfDeviceAssociatedUsers(host, baseUrlVirtual, deviceCode, callback);
    }

    @PrivateAPI
    public interface IDeleteGuestCredentialsCallback {
        void onGuestCredentialsDeleted(SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IAuthorizeTokenCallback {
        /**
         * A successful authorization hands back a verifier string next to the status and error.
         */
        void onTokenAuthorized(SimpleAPIStatus status, Error error, String verifier);
    }

    @PrivateAPI
    public static interface IGetNumberOfDeviceAssociatedUsersCallback {
        /**
         * The device-user count arrives as a raw JSONObject, which the caller has to read itself.
         */
        void onDeviceAssociatedUsersReceived(SimpleAPIStatus status, Error error,
                JSONObject json);
    }
}
