/*
 * Runs the account commands (token, password and social logins, registrations, password reset and
 * logout) one at a time through a FIFO queue, and sends them to the server with signed
 * RequestSender clients. Each of these entry points wraps its work in a Runnable task and enqueues
 * it. The head of pendingCommands runs at once, and each later task waits until the one before it
 * calls finishCommand from its result callback. Login requests go through sendLoginRequest, which
 * on success first registers a session, then tells the shared loginCallbacks and then the task's
 * own callback. The cloned Credentials, the context and the app configuration are shared by all
 * tasks, while session registration and the two validation calls run outside the queue.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.common.android.social.CommonSessionHandler.IForgotPasswordCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.ILoginWithExistingSessionCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.ILoginWithSocialAccountCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.ILoginWithUsernameAndPasswordCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IOnLoginCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IOnLogoutCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IPrivateOnLoginCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IRegisterNewGuestUserCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IRegisterNewUserCallback;
import com.ralnevan.common.android.social.CommonSessionHandler.IRegisterNewUserWithSocialAccountCallback;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.WWLog;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.DeviceChecks;
import com.ralnevan.ww.android.SdkHost;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.LoginResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.SessionRegistrationCallback;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.JsonRequestBody;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlSigner;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WWSessionHandler
{
    /**
     * Result handler shared by RegisterUserTask and RegisterSocialUserTask. It reports to the
     * task's own callback first, then to each listener in loginCallbacks. In finally it passes the
     * owning task to finishCommand, so the queue advances even if a callback throws.
     */
    private final class CommandLoginCallback implements LoginResponseHandler.Callback
    {
        private final IOnLoginCallback callback;
        /**
         * The task that created this handler, which is the entry finishCommand removes from
         * pendingCommands, so it must be the same object that was enqueued.
         */
        private final Runnable runnable;

        CommandLoginCallback(final IOnLoginCallback callback, final Runnable runnable)
        {
            this.callback = callback;
            this.runnable = runnable;
        }

        @Override
        public final void onFailure(final Error error, final JSONObject responseData)
        {
            try
            {
                callback.onLogin(CancelableAPIStatus.error, error, null, null, null);

                for(IOnLoginCallback c : loginCallbacks)
                {
                    c.onLogin(CancelableAPIStatus.error, error, null, null, null);
                }
            }
            finally
            {
                finishCommand(runnable);
            }
        }

        @Override
        public final void onSuccess(final SessionData sessionData, final Credentials cred, final CookieStore cookies)
        {
            try
            {
                callback.onLogin(CancelableAPIStatus.success, null, sessionData, cred, cookies);

                for(IOnLoginCallback c : loginCallbacks)
                {
                    c.onLogin(CancelableAPIStatus.success, null, sessionData, cred, cookies);
                }
            }
            finally
            {
                finishCommand(runnable);
            }
        }

    }

    /**
     * Wraps the caller's callback when a guest nickname and password are stored, so that a failed
     * token login falls back to a name-and-password login with those stored values.
     */
    final class GuestSessionLoginCallback implements ILoginWithExistingSessionCallback
    {
        private IOnLoginCallback callback = null;

        private String storedUsername = null;
        private String storedPassword = null;

        GuestSessionLoginCallback(final IOnLoginCallback callback,
                final String username, final String password)
        {
            this.callback = callback;
            storedUsername = username;
            storedPassword = password;
        }

        @Override
        public void onLogin(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials, CookieStore cookieStore)
        {
            // Success and cancel pass straight through. On error the caller hears only the outcome
            // of the fallback login, never the first failure.
            if (status == CancelableAPIStatus.error)
            {
                // This runs inside ExistingSessionLoginTask's wrapper, before its finishCommand.
                // The new UsernameLoginTask is therefore stacked behind the still-queued session
                // task and starts only when finishCommand removes that task.
                WWLog.info(TAG, "Failed to reestablish guest user session, try again with stored username and password.");

                // Try disaster recovery - login with stored username and password
                loginWithUsernameAndPassword(storedUsername, storedPassword, new ILoginWithUsernameAndPasswordCallback() {

                    @Override
                    public void onLogin(CancelableAPIStatus status, Error error, SessionData sessionData,
                            Credentials credentials, CookieStore cookieStore)
                    {
                        // The status test comes first, so getCode is only read on error results.
                        // Code 100 clears the stored credentials through WWAuth before the caller
                        // is told.
                        if (status == CancelableAPIStatus.error && error.getCode() == 100)
                        {
                            WWLog.info(TAG, "Guest user credentials mismatch error from gserver, blow away stored credentials.");
                            WWAuth.clearCredentials(context);
                        }
                        callback.onLogin(status, error, sessionData, credentials, cookieStore);
                    }

                });
            }
            else
            {
                callback.onLogin(status, error, sessionData, credentials, cookieStore);
            }
        }
    }

    /**
     * Public static request builder. Every request in this class starts from it, except the
     * password reset and the two validation calls.
     */
    @PrivateAPI
    public static class __private
    {
        /**
         * Adds the same five device fields (timezone offset, model, OS version, device id and
         * locale) either into body when withBody is true, in which case body must be non-null, or
         * as query parameters, in which case body is ignored and may be null.
         */
        public static HttpRequest createRequest(final boolean withBody, final RequestParams body, final String deviceId)
        {
            final HttpRequest httpReq = new HttpRequest();
            // Offset of the default zone now, in seconds, daylight saving included. For example,
            // UTC-5 gives -18000000 ms and the value "offset -18000".
            String tzOffset = "offset " + (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            if (withBody)
            {
                body.put("timezone", tzOffset);
                body.put("device_type", Build.MODEL);
                body.put("os_version", DeviceInfo.getOsVersion());
                body.put("id", deviceId);
                body.put("locale", DeviceInfo.getLocale());
                httpReq.setBody(body);
            }
            else
            {
                httpReq.addQueryParam("timezone", tzOffset);
                httpReq.addQueryParam("device_type", Build.MODEL);
                httpReq.addQueryParam("os_version", DeviceInfo.getOsVersion());
                httpReq.addQueryParam("id", deviceId);
                httpReq.addQueryParam("locale", DeviceInfo.getLocale());
            }
            return httpReq;
        }

    }

    /**
     * Reestablishes a session from a stored auth token. It may replace the shared credentials
     * field with the Credentials cached by CacheManager, and reports through a wrapper that calls
     * finishCommand after the caller's callback.
     */
    private final class ExistingSessionLoginTask implements Runnable
    {
        ILoginWithExistingSessionCallback callback;

        //////////////////////////
        // Login with auth token
        //////////////////////////
        public ExistingSessionLoginTask(final ILoginWithExistingSessionCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void run()
        {
            // Every outcome of this task, including the no-token case below, goes through this
            // wrapper, so each path reaches finishCommand for this task.
            final ILoginWithExistingSessionCallback existingSessionCallback = new ILoginWithExistingSessionCallback()
            {

                @Override
                public void onLogin(CancelableAPIStatus status, Error error, SessionData sessionData,
                        Credentials credentials, CookieStore cookieStore)
                {
                    try
                    {
                        callback.onLogin(status, error, sessionData, credentials, cookieStore);
                    }
                    finally
                    {
                        finishCommand(ExistingSessionLoginTask.this);
                    }
                }
            };

            // If credentials has no auth_token, try existing credentials
            boolean hasNoAuth = !credentials.hasAuthToken();
            if (hasNoAuth)
            {
                // The cached credentials replace the in-memory ones only when the load returns
                // non-null. Either way the token test is repeated on whatever object is now held.
                Credentials existingCredentials = CacheManager.loadCredentials(context);

                if (existingCredentials != null)
                {
                    credentials = existingCredentials;
                }

                hasNoAuth = !credentials.hasAuthToken();
            }

            // Runs on both paths. getAuthToken below is read only after this call.
            credentials.clearLoginTokens();

            if (hasNoAuth)
            {
                // No request is sent. The caller gets NO_AUTH_TOKEN, and the queue advances
                // synchronously inside run.
                existingSessionCallback.onLogin(CancelableAPIStatus.error, new Error(ErrorMap.NO_AUTH_TOKEN), null, null, null);
            }
            else
            {
                final String authToken = credentials.getAuthToken();

                WWLog.info(TAG, "Login with existing session - appKey: " + appConfig.getAppKey());

                final HttpRequest sessionValidationRequest = __private.createRequest(false, null, deviceId);
                // Only the token and the device fields go as query parameters. sendLoginRequest
                // switches the method to POST.
                sessionValidationRequest.addQueryParam("auth_token", authToken);

                // The adapter feeds sendLoginRequest's result into existingSessionCallback, whose
                // finally then calls finishCommand for this task.
                sendLoginRequest(sessionValidationRequest, new PrivateLoginAdapter(existingSessionCallback));
            }
        }

    }

    /**
     * Drops the tokens from the shared credentials, clears the cached credentials, then tells each
     * logout listener. It sends no request.
     */
    private final class LogoutTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                credentials.clearTokens();

                // Clear all the credential cache related to the app.
                CacheManager.clearCredentials(context);

                for(IOnLogoutCallback c : logoutCallbacks)
                {
                    c.onLogout();
                }
            }
            finally
            {
                // The finally block keeps the queue moving even if a logout listener throws.
                finishCommand(this);
            }
        }
    }

    /**
     * Creates a guest account with a generated password, signed for registration. On success the
     * password is saved with MBUUser.setGuestPassword, and loginWithExistingSession reads
     * MBUUser.getGuestPassword when choosing the guest path.
     */
    private final class RegisterGuestUserTask implements Runnable
    {
        CommonSessionHandler.IRegisterNewGuestUserCallback callback;
        /**
         * Set in run before the request body is built and read by the success handler. It stays
         * null if hashing fails, in which case no request is sent.
         */
        private String guestPassword = null;

        public RegisterGuestUserTask(final IRegisterNewGuestUserCallback callback)
        {
            this.callback = callback;
        }

        /**
         * Returns the SHA-1 of text as lowercase hex, two characters per byte and 40 in all. The
         * text is encoded as ISO-8859-1, which gives one byte per character, so text.length()
         * equals the byte count passed to update.
         */
        private static String sha1Hex(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte shaHash[] = digest.digest();
            // create a hex formatted string
            StringBuilder hex = new StringBuilder();
            for (byte hashByte : shaHash) {
                // The do-while runs twice per byte, first for the high nibble and then for the low
                // one. Masking with 0xf drops the sign bits that widening a negative byte brings
                // in. For byte 0xA3 this gives 10, written as 'a', then 0xA3 & 0xf gives 3,
                // written as '3'.
                int v = (hashByte >>> 4) & 0xf;
                int numChars = 0;
                do {
                    hex.append(v >= 0 && v <= 9 ? (char) (v + '0') : (char) ((v - 10) + 'a'));
                    v = hashByte & 0xf;
                } while (numChars++ < 1);
            }
            return hex.toString();
        }

        @Override
        public void run()
        {
            // Unlike CommandLoginCallback, this handler stores the guest password before
            // notifying. Otherwise it keeps the same order: task callback, then loginCallbacks,
            // then finishCommand in finally.
            LoginResponseHandler.Callback responseCallback = new LoginResponseHandler.Callback()
            {

                @Override
                public void onFailure(Error error, JSONObject responseData)
                {
                    try
                    {
                        callback.onLogin(CancelableAPIStatus.error, error, null, null, null);
                        for(IOnLoginCallback c : loginCallbacks)
                        {
                            c.onLogin(CancelableAPIStatus.error, error, null, null, null);
                        }
                    }
                    finally
                    {
                        finishCommand(RegisterGuestUserTask.this);
                    }
                }

                @Override
                public void onSuccess(SessionData sessionData, Credentials cred, CookieStore cookies)
                {
                    try
                    {
                        if (guestPassword != null && guestPassword.length() > 0)
                        {
                            MBUUser.setGuestPassword(context, guestPassword);
                        }
                        callback.onLogin(CancelableAPIStatus.success, null, sessionData, cred, cookies);
                        for(IOnLoginCallback c : loginCallbacks)
                        {
                            c.onLogin(CancelableAPIStatus.success, null, sessionData, cred, cookies);
                        }
                    }
                    finally
                    {
                        finishCommand(RegisterGuestUserTask.this);
                    }
                }

            };

            // Device fields go in the query string here. The account fields are sent as the JSON
            // body set below.
            final HttpRequest request = __private.createRequest(false, null, deviceId);

            JSONObject userObj = new JSONObject(), wrapperObj = new JSONObject();

            try
            {
                //Generate the guest password by sha1 hashing the secure android_id, the current system time and a random number.
                //Only the first 16 hex characters of the hash are used.
                guestPassword = sha1Hex(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                        System.currentTimeMillis() + new SecureRandom().nextLong()).substring(0, 16);
                userObj.put("password", guestPassword);
                userObj.put("password_confirmation", guestPassword);
                userObj.put("lite", true);
                userObj.put("age_restricted", false);
                wrapperObj.put("user", userObj);
                // The fields are nested under a "user" key, giving a body like
                // {"user":{"password":..,"password_confirmation":..,"lite":true,"age_restricted":false}}.
                request.setBody(new JsonRequestBody(wrapperObj.toString()));
                request.setMethod("POST");

                // A fresh cookie store for this request. LoginResponseHandler receives the same
                // store together with the shared credentials.
                BasicCookieStore cookieStore = new BasicCookieStore();
                try {
                    RequestSender client = createNetworkClient(cookieStore);

                    // Registration requests use the registration signer, whereas logins use
                    // signSession.
                    client.setSigner(UrlSigner.signRegistration(appConfig.getAppId(), appConfig.getAppKey()));

                    client.send(request, new LoginResponseHandler(context, credentials, cookieStore,
                            responseCallback));

                } catch (final InvalidCredentialsConfigurationException e) {
                    try
                    {
                        WWLog.error(TAG, e.getMessage(), e);
                        callback.onLogin(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, null, null);
                    }
                    finally
                    {
                        // Here this is the RegisterGuestUserTask, so the queue entry is removed.
                        finishCommand(this);
                    }
                }
            }
            catch (Exception e)
            {
                // Any other exception thrown while hashing, building or sending lands here. After
                // logging, the task is still removed so that later commands can run.
                try
                {
                    WWLog.error(TAG, e.getMessage(), e);
                }
                finally
                {
                    finishCommand(this);
                }
            }
        }
    }

    /**
     * Registers a new account linked to a social account. It sends the same form body as
     * RegisterUserTask plus social_account query parameters, is signed for registration, and
     * reports through CommandLoginCallback.
     */
    private final class RegisterSocialUserTask implements Runnable
    {
        CommonSessionHandler.IRegisterNewUserWithSocialAccountCallback callback;

        MBUUser user;

        SocialAccount socialAccount;

        public RegisterSocialUserTask(MBUUser user, SocialAccount socialAccount, final IRegisterNewUserWithSocialAccountCallback callback)
        {
            this.user = user;
            this.socialAccount = socialAccount;
            this.callback = callback;
        }

        @Override
        public void run()
        {

            // CommandLoginCallback receives this task, so its finishCommand removes the right
            // queue entry.
            LoginResponseHandler.Callback responseCallback = new CommandLoginCallback(callback, this);

            // Make sure the value is not null to avoid an error when the request is build
            RequestParams body = new RequestParams();
            body.put("user[gamertag]", user.getGamertag());
            body.put("user[email]", user.getEmail());
            body.put("user[password]", user.getPassword());
            // The password is sent twice, as the password and as its confirmation, both from the
            // same getter.
            body.put("user[password_confirmation]", user.getPassword());
            body.put("user[age_restricted]", "0");
            body.put("user[motto]", "");
            body.put("user[birth_date]", "1906-4-0");
            body.put("user[opt_in]", (user.isOptIn() ? "1" : "0"));

            body.put("user[first_name]", (user.getFirstName() == null ? "" : user.getFirstName()));
            body.put("user[last_name]", (user.getLastName() == null ? "" : user.getLastName()));

            /* Distribution name for Samsung Apps */
            if (DeviceChecks.isSamsungDevice(context))
            {
                // The extra distribution field is added only when DeviceChecks reports a matching
                // device for this context.
                WWLog.info(TAG, "Set distribution name for Samsung User in user data");
                body.put("user[distribution_name]", "mobagegamehub-gs2");
            }

            // Besides the user[...] fields, the body carries field=gamertag and value set to the
            // gamertag, the same pair that validateGamerTag sends.
            body.put("field", "gamertag");
            body.put("value", user.getGamertag());

            // With withBody true, createRequest also writes the device fields into this same body.
            final HttpRequest request = __private.createRequest(true, body, deviceId);

            request.setMethod("POST");
            // The social account fields go as query parameters alongside the form body.
            WWSessionHandler.this.addSocialAccountParameters(request, socialAccount);

            BasicCookieStore cookieStore = new BasicCookieStore();
            try {
                RequestSender client = createNetworkClient(cookieStore);

                client.setSigner(UrlSigner.signRegistration(appConfig.getAppId(), appConfig.getAppKey()));

                client.send(request, new LoginResponseHandler(context, credentials, cookieStore,
                        responseCallback));

            } catch (final InvalidCredentialsConfigurationException e) {
                try
                {
                    WWLog.error(TAG, e.getMessage(), e);
                    // A client configuration failure is reported as RALNEVAN_NOT_INITIALIZED. No
                    // request was sent and no response handler will run, so finishCommand has to
                    // be called here.
                    callback.onLogin(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, null, null);
                }
                finally
                {
                    finishCommand(this);
                }
            }
        }
    }

    /**
     * Registers a plain account from MBUUser fields as a form body with the device fields, signed
     * for registration. The result goes through CommandLoginCallback, which also tells
     * loginCallbacks.
     */
    private final class RegisterUserTask implements Runnable
    {
        MBUUser user;

        CommonSessionHandler.IRegisterNewUserCallback callback;

        public RegisterUserTask(MBUUser user, final IRegisterNewUserCallback callback)
        {
            this.user = user;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            LoginResponseHandler.Callback responseCallback = new CommandLoginCallback(callback, this);

            // Make sure the value is not null to avoid an error when the request is build
            RequestParams body = new RequestParams();
            body.put("user[gamertag]", user.getGamertag());
            body.put("user[email]", user.getEmail());
            body.put("user[password]", user.getPassword());
            body.put("user[password_confirmation]", user.getPassword());
            body.put("user[age_restricted]", "0");
            body.put("user[motto]", "");
            body.put("user[birth_date]", "1906-4-0");
            body.put("user[opt_in]", (user.isOptIn() ? "1" : "0"));

            body.put("user[first_name]", (user.getFirstName() == null ? "" : user.getFirstName()));
            body.put("user[last_name]", (user.getLastName() == null ? "" : user.getLastName()));

            /* Distribution name for Samsung Apps */
            if (DeviceChecks.isSamsungDevice(context))
            {
                WWLog.info(TAG, "Set distribution name for Samsung User in user data");
                body.put("user[distribution_name]", "mobagegamehub-gs2");
            }

            body.put("field", "gamertag");
            body.put("value", user.getGamertag());

            HttpRequest request = __private.createRequest(true, body, deviceId);

            request.setMethod("POST");

            // Each registration builds its own client with a fresh cookie store, which the
            // response handler also receives.
            BasicCookieStore cookieStore = new BasicCookieStore();
            try {
                RequestSender client = createNetworkClient(cookieStore);

                client.setSigner(UrlSigner.signRegistration(appConfig.getAppId(), appConfig.getAppKey()));

                client.send(request, new LoginResponseHandler(context, credentials, cookieStore,
                        responseCallback));

            } catch (final InvalidCredentialsConfigurationException e) {
                try
                {
                    WWLog.error(TAG, e.getMessage(), e);
                    callback.onLogin(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, null, null);
                }
                finally
                {
                    finishCommand(this);
                }
            }
        }
    }

    /**
     * Asks the server to send a password reset for email. Unlike the other tasks it starts from a
     * bare HttpRequest, so no device fields are sent, and it uses the password-reset signer.
     */
    private final class ForgotPasswordTask implements Runnable
    {
        String email;

        CommonSessionHandler.IForgotPasswordCallback callback;

        public ForgotPasswordTask(final String email, final IForgotPasswordCallback callback)
        {
            this.email = email;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            // Forwards the result and calls finishCommand in finally, for both the success and the
            // failure responses below.
            final IForgotPasswordCallback resetCallback = new IForgotPasswordCallback()
            {

                @Override
                public void onForgotPasswordResult(SimpleAPIStatus status, Error error)
                {
                    try
                    {
                        callback.onForgotPasswordResult(status, error);
                    }
                    finally
                    {
                        finishCommand(ForgotPasswordTask.this);
                    }
                }

            };

            try
            {
                // A throwaway cookie store is enough, since nothing in this task reads it
                // afterwards.
                RequestSender client = createNetworkClient(new BasicCookieStore());

                client.setSigner(UrlSigner.signPasswordReset(appConfig.getAppId(), appConfig.getAppKey()));

                HttpRequest request = new HttpRequest();
                request.setMethod("POST");
                request.addQueryParam("email", email);

                // Any successful JSON response counts as success, and its content is not read.
                client.send(request, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(final JSONObject responseData)
                    {
                        resetCallback.onForgotPasswordResult(SimpleAPIStatus.success, null);
                    }

                    @Override
                    public void onFailure(final Error error, final JSONObject responseData)
                    {
                        resetCallback.onForgotPasswordResult(SimpleAPIStatus.error, error);
                    }
                });
            }
            catch (final InvalidCredentialsConfigurationException e)
            {
                try
                {
                    WWLog.error(TAG, e.getMessage(), e);
                    callback.onForgotPasswordResult(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
                }
                finally
                {
                    finishCommand(this);
                }
            }
        }
    }

    /**
     * Logs in with a social token, id and type plus an email. A failure with code 106 or 117 is
     * turned into onSocialLogin with UserData instead of onLogin.
     */
    private final class SocialLoginTask implements Runnable
    {
        SocialAccount socialAccount;

        String email;

        CommonSessionHandler.ILoginWithSocialAccountCallback callback;

        public SocialLoginTask(final SocialAccount socialAccount, final String email, final ILoginWithSocialAccountCallback callback)
        {
            this.socialAccount = socialAccount;
            this.email = email;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            // Both methods call finishCommand, and loginCallback below calls exactly one of them
            // per result, so the task leaves the queue after one callback.
            final ILoginWithSocialAccountCallback socialCallback = new ILoginWithSocialAccountCallback()
            {

                @Override
                public void onLogin(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials,
                        CookieStore cookies)
                {
                    try
                    {
                        callback.onLogin(status, error, sessionData, credentials, cookies);
                    }
                    finally
                    {
                        finishCommand(SocialLoginTask.this);
                    }
                }

                @Override
                public void onSocialLogin(Error error, UserData userData)
                {
                    try
                    {
                        callback.onSocialLogin(error, userData);
                    }
                    finally
                    {
                        finishCommand(SocialLoginTask.this);
                    }
                }

            };

            // Login tokens are cleared before the request. LoginResponseHandler later works on the
            // same shared credentials object.
            credentials.clearLoginTokens();

            WWLog.info(TAG, "Login with social account");

            final HttpRequest request = __private.createRequest(false, null, deviceId);

            request.addQueryParam("social_token", socialAccount.getSocialToken());
            request.addQueryParam("social_id", socialAccount.getSocialId());
            request.addQueryParam("email", email);
            request.addQueryParam("social_type", socialAccount.getSocialType());

            // Receives sendLoginRequest's result together with the raw response JSON, which only
            // this task uses.
            IPrivateOnLoginCallback loginCallback = new IPrivateOnLoginCallback()
            {

                @Override
                public void onPrivateLogin(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials cred,
                        CookieStore cookieStore, JSONObject responseData)
                {
                    // Cancel is passed on like success, so only the error status reaches the code
                    // checks below.
                    if (status == CancelableAPIStatus.success || status == CancelableAPIStatus.cancel)
                    {
                        socialCallback.onLogin(status, error, sessionData, cred, cookieStore);
                    }
                    else
                    {
                        final String errorMessage = "Login error with data: " + sessionData;
                        WWLog.flush();
                        // Code 106 fills UserData from the email argument, then from the
                        // response's gamertag, photo_url and fullname. The setters run in that
                        // order, so if photo_url is missing the username is set, picture and name
                        // stay unset, and the partial data is still delivered.
                        if (error.getCode() == 106)
                        {
                            UserData userData = new UserData();
                            userData.setEmail(email);
                            try
                            {
                                userData.setUsername(responseData.getString("gamertag"));
                                userData.setPicture(responseData.getString("photo_url"));
                                userData.setName(responseData.getString("fullname"));
                            }
                            catch (JSONException e)
                            {
                                WWLog.error(TAG, "Insufficient data", e);
                            }
                            socialCallback.onSocialLogin(error, userData);
                        }
                        else if (error.getCode() == 117)
                        {
                            // Code 117 delivers UserData with only the email filled in.
                            UserData userData = new UserData();
                            userData.setEmail(email);
                            socialCallback.onSocialLogin(error, userData);
                        }
                        else
                        {
                            // Any other error code ends as an ordinary failed login.
                            socialCallback.onLogin(status, error, sessionData, cred, cookieStore);
                        }
                    }
                }
            };

            WWSessionHandler.this.sendLoginRequest(request, loginCallback);
        }
    }

    /**
     * Logs in with a gamertag or an email plus a password, sent as POST body fields through
     * sendLoginRequest.
     */
    private final class UsernameLoginTask implements Runnable
    {
        String username;

        String password;

        CommonSessionHandler.ILoginWithUsernameAndPasswordCallback callback;

        public UsernameLoginTask(final String username, final String password, final ILoginWithUsernameAndPasswordCallback callback)
        {
            this.username = username;
            this.password = password;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            credentials.clearLoginTokens();

            // Forwards the result and releases the queue in finally. When a response arrives,
            // sendLoginRequest has already told loginCallbacks before this runs.
            ILoginWithUsernameAndPasswordCallback usernameCallback = new ILoginWithUsernameAndPasswordCallback()
            {

                @Override
                public void onLogin(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials cred, CookieStore cookies)
                {
                    try
                    {
                        callback.onLogin(status, error, sessionData, cred, cookies);
                    }
                    finally
                    {
                        finishCommand(UsernameLoginTask.this);
                    }
                }

            };

            WWLog.info(TAG, "Login with Username: " + username + " - appKey: " + appConfig.getAppKey());

            RequestParams loginParams = new RequestParams();

            // Decide if it's a username or email
            if (username.contains("@"))
            {
                loginParams.put("email", username);
            }
            else
            {
                loginParams.put("gamertag", username);
            }

            loginParams.put("password", password);

            final HttpRequest sessionValidationRequest = __private.createRequest(true, loginParams, deviceId);
            // sendLoginRequest also forces the method to POST.
            sessionValidationRequest.setMethod("POST");

            sendLoginRequest(sessionValidationRequest, new PrivateLoginAdapter(usernameCallback));
        }
    }

    private static final String TAG = "WWSessionHandler";

    /**
     * The FIFO of queued tasks, in which the entry at index 0 is the one running. Only
     * enqueueCommand and finishCommand change it, and both are synchronized on this handler.
     */
    private ArrayList<Runnable> pendingCommands = new ArrayList<Runnable>();

    private Context context;

    /**
     * Supplies the app id and key for every signer, and the key and environment for each client.
     */
    private SdkHost appConfig;

    private String sdkVersion;

    /**
     * Read once from DeviceInfo in the constructor and sent as the id field by createRequest.
     */
    private String deviceId;

    private ClientFactory clientFactory;

    /**
     * Passed to the client factory for every request.
     */
    private String analyticsSessionId;

    /**
     * Listeners told of the login and registration results reported by CommandLoginCallback, the
     * guest registration handler and sendLoginRequest. They are not told of configuration failures
     * caught before anything was sent.
     */
    List<IOnLoginCallback> loginCallbacks;

    private List<IOnLogoutCallback> logoutCallbacks;

    /**
     * A clone taken in the constructor. ExistingSessionLoginTask may swap in cached Credentials,
     * and the login tasks clear tokens on it.
     */
    private Credentials credentials;

    /**
     * Both listener lists are copied, so later changes to the caller's lists are not seen, and a
     * null list fails in addAll before the credential checks. The key and secret checks run on
     * consumerCredentials after the clone has been taken.
     */
    public WWSessionHandler(Context ctx, Credentials consumerCredentials, ClientFactory networkClientFactory, SdkHost sdkHost,
            String sessionId, String sdkVer, final List<IOnLoginCallback> loginCallbackList, final List<IOnLogoutCallback> logoutCallbackList)
            throws InvalidConfigurationException
    {
        context = ctx;
        clientFactory = networkClientFactory;
        appConfig = sdkHost;
        analyticsSessionId = sessionId;
        sdkVersion = sdkVer;
        deviceId = DeviceInfo.getDeviceId(context);

        loginCallbacks = new ArrayList<IOnLoginCallback>();
        loginCallbacks.addAll(loginCallbackList);

        logoutCallbacks = new ArrayList<IOnLogoutCallback>();
        logoutCallbacks.addAll(logoutCallbackList);

        if (consumerCredentials == null)
        {
            throw new InvalidConfigurationException("Credentials cannot be null");
        }

        credentials = consumerCredentials.clone();

        if (!consumerCredentials.hasConsumerKey() || !consumerCredentials.hasConsumerSecret())
        {
            throw new InvalidConfigurationException("Missing consumer key or secret");
        }

    }

    /**
     * Uses bracketed names such as social_account[social_id], the same pattern as the user[...]
     * body fields.
     */
    private void addSocialAccountParameters(final HttpRequest request, final SocialAccount socialAccount)
    {
        request.addQueryParam("social_account[social_type]", socialAccount.getSocialType());
        request.addQueryParam("social_account[social_id]", socialAccount.getSocialId());
        request.addQueryParam("social_account[social_token]", socialAccount.getSocialToken());
    }

    /**
     * Removes the finished task and starts the new head on the calling thread while still holding
     * this monitor. Each task must call this once when done, or every later command keeps waiting.
     * Java monitors are reentrant, so a next task that finishes synchronously can call back into
     * here.
     */
    private synchronized void finishCommand(final Runnable run)
    {
        WWLog.info(TAG, "Finished running command " + run.getClass().getSimpleName());

        // Removal is by object, so callers must pass the exact task instance that was enqueued.
        pendingCommands.remove(run);

        if (pendingCommands.size() != 0)
        {
            WWLog.info(TAG, "Running next command: " + pendingCommands.get(0).getClass().getSimpleName());
            pendingCommands.get(0).run();
        }
        else
        {
            WWLog.info(TAG, "All commands finished");
        }
    }

    /**
     * Appends the task, which runs immediately only if the queue was empty. For example, logout()
     * called while a login is in flight leaves two entries, and LogoutTask runs once the login's
     * callback calls finishCommand.
     */
    private synchronized void enqueueCommand(final Runnable run)
    {
        WWLog.info(TAG, "Checking top command " + run.getClass().getSimpleName());
        pendingCommands.add(run);

        if (pendingCommands.size() > 1)
        {
            WWLog.info(TAG, "Stacked command");
        }
        else
        {
            WWLog.info(TAG, "Running command");
            run.run();
        }
    }

    /**
     * The guest path is chosen only when both the stored guest nickname and the stored password
     * are non-null and non-empty. A stored nickname with a null password, for example, takes the
     * plain token path.
     */
    public final void loginWithExistingSession(final ILoginWithExistingSessionCallback callback)
    {
        String username = MBUUser.getGuestNickname(context);
        String password = MBUUser.getGuestPassword(context);

        if (username == null || password == null ||
                (username.length() <= 0) || (password.length() <= 0))
        {
            WWLog.info(TAG, "Trying to reestablish a non guest user session.");
            enqueueCommand(new ExistingSessionLoginTask(callback));
        }
        else
        {
            WWLog.info(TAG, "Trying to reestablish a guest user session.");
            GuestSessionLoginCallback loginCallback = new GuestSessionLoginCallback(callback, username, password);
            enqueueCommand(new ExistingSessionLoginTask(loginCallback));
        }
    }

    /**
     * Only enqueues. The work runs once earlier commands have finished, and the result arrives
     * through callback.
     */
    public final void loginWithUsernameAndPassword(final String username, final String password, final ILoginWithUsernameAndPasswordCallback callback)
    {
        enqueueCommand(new UsernameLoginTask(username, password, callback));
    }

    public final void loginWithSocialAccount(final SocialAccount socialAccount, final String email,
            final ILoginWithSocialAccountCallback callback)
    {
        enqueueCommand(new SocialLoginTask(socialAccount, email, callback));
    }

    public final void requestPasswordReset(final String email, final IForgotPasswordCallback callback)
    {
        enqueueCommand(new ForgotPasswordTask(email, callback));
    }

    /**
     * Logout takes no callback, and its completion is reported to logoutCallbacks.
     */
    public final void logout()
    {
        enqueueCommand(new LogoutTask());
    }

    public final void registerNewUser(final MBUUser user, final IRegisterNewUserCallback callback)
    {
        enqueueCommand(new RegisterUserTask(user, callback));
    }

    public final void registerNewUserWithSocialAccount(final MBUUser user, final SocialAccount socialAccount,
            final IRegisterNewUserWithSocialAccountCallback callback)
    {
        enqueueCommand(new RegisterSocialUserTask(user, socialAccount, callback));
    }

    public final void registerNewGuestUser(final IRegisterNewGuestUserCallback callback)
    {
        enqueueCommand(new RegisterGuestUserTask(callback));
    }

    /**
     * Registers a session from the cookies of a login response, as a GET signed with signSession
     * and outside the queue. sendLoginRequest calls it before reporting a successful login.
     */
    public final void registerSession(final CookieStore cookieStore, final SessionRegistrationCallback callback)
    {
        HttpRequest request = __private.createRequest(false, null, deviceId);
        request.setMethod("GET");
        try
        {
            RequestSender client = createNetworkClient(cookieStore);

            client.setSigner(UrlSigner.signSession(appConfig.getAppId(), appConfig.getAppKey()));

            client.send(request, new SessionRegistrationCallback()
            {

                @Override
                public void onRegistered(final String sessionId)
                {
                    WWLog.info(TAG, "Succesfully registered for session: " + sessionId);
                    callback.onRegistered(sessionId);
                }

                @Override
                public void onRegistrationFailed(final Throwable reason, String sessionId)
                {
                    WWLog.error(TAG, reason.getMessage(), reason);
                    callback.onRegistrationFailed(reason, sessionId);
                }
            });
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            WWLog.error(TAG, e.getMessage(), e);
            // An empty session id is passed because no request was made.
            callback.onRegistrationFailed(e, "");
        }
    }

    /**
     * Checks a gamertag outside the command queue. Configuration failures are thrown to the caller
     * instead of being reported to handler.
     */
    public final void validateGamerTag(final String gamerTag, final OnValidateGamerTagResponseHandler handler)
            throws InvalidCredentialsConfigurationException
    {

        HttpRequest request = new HttpRequest();
        request.addQueryParam("field", "gamertag");
        request.addQueryParam("value", gamerTag);
        request.setMethod("POST");

        BasicCookieStore cookieStore = new BasicCookieStore();
        RequestSender client = createNetworkClient(cookieStore);

        client.setSigner(UrlSigner.signValidation(appConfig.getAppId(), appConfig.getAppKey()));

        client.send(request, new JsonResponseHandler() {

            @Override
            public void onSuccess(final JSONObject responseData)
            {
                parseResponse(responseData);
            }

            @Override
            public void onFailure(final Error error, final JSONObject responseData)
            {
                // The server's error reaches onError only when parseResponse returns false, which
                // means success is false and there is no suggestions array.
                if (!parseResponse(responseData))
                {
                    handler.onError(error);
                }
            }

            @Override
            public void onNetworkFailure(final Throwable throwable, final String responseData)
            {
                // Transport failures become NETWORK_UNAVAILABLE with the cause attached.
                handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
            }

            // Returns true once a handler method has been called: onValid when success is true,
            // onSuggestions with the array's strings, or onError with PARSE_ERROR when a field is
            // missing or of the wrong type. For example,
            // {"success":false,"suggestions":["abc1","abc2"]} calls onSuggestions with both names.
            private boolean parseResponse(final JSONObject responseData)
            {
                try
                {
                    if (responseData.getBoolean("success"))// User name is valid
                    {
                        handler.onValid();
                        return true;
                    }
                    else
                    { // User name is invalid
                        JSONArray array = responseData.optJSONArray("suggestions");

                        if (array == null)// suggestions is not return
                        {
                            return false;
                        }

                        ArrayList<String> suggestions = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++)
                        {
                            suggestions.add(array.getString(i));
                        }

                        handler.onSuggestions(suggestions);
                        return true;
                    }
                }
                catch (final JSONException e)
                {
                    WWLog.warn("RalnevanJsonHttpResponseHandler", e.getMessage());
                    handler.onError(new Error(ErrorMap.PARSE_ERROR, e));

                }
                return true;
            }

        });
    }

    /**
     * Checks an email outside the queue. Any successful response calls onComplete without reading
     * its body, and failures pass the server's error on.
     */
    public final void validateEmail(final String email, final OnValidateEmailResponseHandler handler)
            throws InvalidCredentialsConfigurationException
    {
        HttpRequest request = new HttpRequest();
        request.addQueryParam("field", "email");
        request.addQueryParam("value", email);

        BasicCookieStore cookieStore = new BasicCookieStore();
        RequestSender client = createNetworkClient(cookieStore);

        client.setSigner(UrlSigner.signValidation(appConfig.getAppId(), appConfig.getAppKey()));

        request.setMethod("POST");

        client.send(request, new JsonResponseHandler() {
            @Override
            public void onSuccess(final JSONObject responseData)
            {
                handler.onComplete();
            }

            @Override
            public void onFailure(final Error error, final JSONObject responseData)
            {
                handler.onError(error);
            }

            @Override
            public void onNetworkFailure(final Throwable throwable, final String responseData)
            {
                handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
            }
        });
    }

    /**
     * Sends a login request with a new cookie store, signed with signSession. On success it first
     * registers a session with the response cookies. Whether that registration succeeds or fails,
     * it then tells each loginCallbacks listener and finally the task callback, whose wrapper
     * calls finishCommand. Failure follows the same order and passes the response JSON on.
     */
    private void sendLoginRequest(final HttpRequest request, final IPrivateOnLoginCallback callback)
    {
        try
        {
            BasicCookieStore cookieStore = new BasicCookieStore();
            RequestSender client = createNetworkClient(cookieStore);

            client.setSigner(UrlSigner.signSession(appConfig.getAppId(), appConfig.getAppKey()));

            /* Every login API is implemented with POST */
            request.setMethod("POST");

            LoginResponseHandler.Callback responseCallback = new LoginResponseHandler.Callback() {

                @Override
                public void onSuccess(final SessionData sessionData, final Credentials cred, final CookieStore cookies)
                {
                    // The login is reported only after registerSession answers, so listeners see
                    // success only after a second request has completed.
                    registerSession(cookies, new SessionRegistrationCallback()
                    {
                        @Override
                        public void onRegistered(final String sessionId)
                        {
                            notifyListeners();
                        }

                        @Override
                        public void onRegistrationFailed(final Throwable reason, final String sessionId)
                        {
                            WWLog.error(TAG, "Couldn't register session", reason);
                            notifyListeners();
                        }

                        private void notifyListeners()
                        {
                            for(IOnLoginCallback c : loginCallbacks)
                            {
                                c.onLogin(CancelableAPIStatus.success, null, sessionData, cred, cookies);
                            }
                            // Success passes null for the response JSON, and only the failure path
                            // forwards it.
                            callback.onPrivateLogin(CancelableAPIStatus.success, null, sessionData, cred, cookies, null);
                        }

                    });
                }

                @Override
                public void onFailure(final Error error, final JSONObject responseData)
                {
                    for(IOnLoginCallback c : loginCallbacks)
                    {
                        c.onLogin(CancelableAPIStatus.error, error, null, null, null);
                    }
                    callback.onPrivateLogin(CancelableAPIStatus.error, error, null, null, null, responseData);
                }
            };

            // The handler gets the shared credentials and the same cookie store that was given to
            // the client.
            LoginResponseHandler responseHandler = new LoginResponseHandler(this.context, this.credentials,
                    cookieStore, responseCallback);
            client.send(request, responseHandler);

        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            WWLog.error(TAG, e.getMessage(), e);
            // A client configuration failure is reported as RALNEVAN_NOT_INITIALIZED through the
            // callback. The task's wrapper then still reaches finishCommand.
            callback.onPrivateLogin(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null,
                    null, null, null);
        }
    }

    /**
     * Builds a signed RequestSender for one request from the shared credentials, the analytics
     * session id, the app key, the environment and the SDK version, and attaches cookieStore. A
     * configuration failure is logged and rethrown, so each caller decides how to report it.
     */
    private RequestSender createNetworkClient(final CookieStore cookieStore)
            throws InvalidCredentialsConfigurationException
    {

        try
        {
            RequestSender client = clientFactory.create(credentials, cookieStore, analyticsSessionId, null,
                    appConfig.getAppKey(), appConfig.getEnvironment(), sdkVersion).newClient(RequestSender.SIGNED);
            client.setCookieStore(cookieStore);
            return client;
        }
        catch (final InvalidCredentialsConfigurationException e)
        {
            WWLog.error("USRegistrationHandler", e.getMessage(), e);
            throw e;
        }
    }
}
