package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONObject;

/**
 * User upgrade and token authorization. Its implementation, AuthImpl, registers itself from its
 * static block; this class loads it first.
 */
@PublicAPI
public class Auth {
    private static AuthApi impl;

    static {
        try {
            // Forces AuthImpl's static block to run, so impl is set before any call can be made.
            Class.forName("com.ralnevan.global.android.social.common.AuthImpl");
        } catch (ClassNotFoundException e) {
            // A missing implementation fails Auth's class initialization, not a later call.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces any earlier implementation.
     */
    public static void register(AuthApi authImpl) {
        impl = authImpl;
    }

    @PublicAPI
    public interface IExecuteUserUpgradeCallback {
        /**
         * status takes cancel as well as success and error, since the user can back out of the
         * screen.
         */
        void onComplete(CancelableAPIStatus status, Error error);
    }

    @PublicAPI
    public interface IAuthorizeTokenCallback {
        void onComplete(SimpleAPIStatus status, Error error, String verifier);
    }

    @PublicAPI
    public interface IGetFacebookUserDetailsCallback {
        void onComplete(SimpleAPIStatus status, Error error, JSONObject details);
    }

    @PublicAPI
    public interface IGetFacebookUserDetailStatusCallback {
        /**
         * Reports a guest-user status instead of a plain success or error.
         */
        void onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus status, Error error, JSONObject details);
    }

    @PublicAPI
    public interface IUpgradeGuestUserWithFacebookCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /** Opens the user upgrade screen; its result reaches the callback. */
    public static void executeUserUpgrade(Activity activity, IExecuteUserUpgradeCallback callback) {
        // Forwards as is. Neither the activity nor the callback is checked here.
        impl.upgradeUser(activity, callback);
    }

    /** Has the logged-in user authorize the request token; the callback gets its verifier. */
    public static void authorizeToken(String requestToken, IAuthorizeTokenCallback callback) {
        impl.authorizeToken(requestToken, callback);
    }
}
