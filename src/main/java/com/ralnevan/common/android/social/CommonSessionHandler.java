/*
 * Final subclass of WWSessionHandler with no behaviour of its own; its constructor passes every
 * argument unchanged to the superclass, so any InvalidConfigurationException comes from there. It
 * mainly holds the session callback interfaces. Six of them extend IOnLoginCallback, so
 * registration, guest, password, existing-session and social logins all report through one onLogin
 * shape.
 */
package com.ralnevan.common.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.SdkHost;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.WWSessionHandler;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

public final class CommonSessionHandler extends WWSessionHandler {
    /**
     * The login and logout callback lists are handed to the superclass as given.
     */
    public CommonSessionHandler(Context context, Credentials credentials, ClientFactory clientFactory,
            SdkHost appConfig, String analyticsSessionId, String sdkVersion, List<IOnLoginCallback> loginCallbacks,
            List<IOnLogoutCallback> logoutCallbacks) throws InvalidConfigurationException {
        super(context, credentials, clientFactory, appConfig, analyticsSessionId, sdkVersion, loginCallbacks,
                logoutCallbacks);
    }

    @PrivateAPI
    public interface IForgotPasswordCallback {
        void onForgotPasswordResult(SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IOnLoginCallback {
        /**
         * A login result carries the session data with the credentials and cookie store, and its
         * status is a CancelableAPIStatus rather than the SimpleAPIStatus used elsewhere.
         */
        void onLogin(CancelableAPIStatus status, Error error, SessionData sessionData,
                Credentials credentials, CookieStore cookieStore);
    }

    @PrivateAPI
    public interface IRegisterNewUserCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public interface IRegisterNewUserWithSocialAccountCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public interface IRegisterNewGuestUserCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public interface ILoginWithUsernameAndPasswordCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public interface ILoginWithExistingSessionCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public interface ILoginWithSocialAccountCallback extends IOnLoginCallback {
        /**
         * Besides onLogin, an implementer must also supply onSocialLogin, which receives the
         * social account's UserData.
         */
        void onSocialLogin(Error error, UserData userData);
    }

    @PrivateAPI
    public interface IPrivateOnLoginCallback {
        /**
         * Like onLogin, but it also passes the raw JSONObject response and does not extend
         * IOnLoginCallback.
         */
        void onPrivateLogin(CancelableAPIStatus status, Error error,
                SessionData sessionData, Credentials credentials, CookieStore cookieStore, JSONObject response);
    }

    @PrivateAPI
    public interface IOnLogoutCallback {
        void onLogout();
    }
}
