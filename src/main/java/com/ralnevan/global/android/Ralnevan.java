package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.GoogleMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.NonceProvider;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.config.ServerConfig;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.SessionHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.global.android.ui.ShardLifeCycleHandler;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.WWRalnevan;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.ClientFactoryFactory;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;

/**
 * The SDK's entry point. Its implementation, RalnevanImpl, registers itself from its static block;
 * this class loads it first.
 */
@PublicAPI
public class Ralnevan {
    /**
     * Set by RalnevanImpl through setRalnevanImpl when that class loads; the static calls below
     * need it.
     */
    private static RalnevanImpl impl;
    private static final Ralnevan instance = new Ralnevan();

    static {
        // Loading RalnevanImpl runs its static block, which registers the implementation; without
        // it impl stays null. A missing class fails the loading of Ralnevan itself.
        try {
            Class.forName("com.ralnevan.global.android.RalnevanImpl");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Ralnevan() {
    }

    /**
     * Replaces the implementation for every later call.
     */
    public static void setRalnevanImpl(RalnevanImpl ralnevanImpl) {
        impl = ralnevanImpl;
    }

    public static Ralnevan getInstance() {
        return instance;
    }

    /**
     * Initializes the SDK (see RalnevanApi.initialize); the settings are also kept, so that the SDK
     * can be initialized again from them when the app is started by a notification or a broadcast.
     */
    public static void initialize(Activity activity, ServerMode mode, String appKey, String appVersion, String socialApiKey, String socialSecretKey) {
        // The Activity serves as the context; its application context goes to WWRalnevan.
        __private.initialize(activity, mode, appKey, appVersion, socialApiKey, socialSecretKey);
    }

    /**
     * impl is set once the class loads, but this may still report false before initialize.
     */
    public static boolean isInitialized() {
        return impl.isInitialized();
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return impl.handleActivityResult(requestCode, resultCode, data);
    }

    public static String getRalnevanVendorId() {
        return impl.getRalnevanVendorId();
    }

    public void onPause() {
        impl.onPause();
    }

    public void onResume() {
        impl.onResume();
    }

    public void onStop() {
        impl.onStop();
    }

    public void onDestroy() {
        impl.onDestroy();
    }

    public void onRestart() {
        impl.onRestart();
    }

    public String getAppKey() {
        return impl.getAppKey();
    }

    public String getAppVersion() {
        return impl.getAppVersion();
    }

    public String getSDKVersion() {
        return impl.getSDKVersion();
    }

    public ServerMode getServerMode() {
        return impl.getServerMode();
    }

    @PrivateAPI
    public static class __private {
        private static final String PREFS = "ralnevan_init";

        /** Guards the SDK's screens: set while one is showing. */
        public static final RalnevanUIBoolean uiShowingFlag = new RalnevanUIBoolean();

        /**
         * AtomicBoolean is Serializable, hence the version id.
         */
        public static class RalnevanUIBoolean extends AtomicBoolean {
            private static final long serialVersionUID = 1L;
        }

        /** Keep the order success, error, cancelled: statuses cross between enums by ordinal. */
        public enum RalnevanFacebookGuestUserStatus {
            success, error, cancelled, newEmailAddress, takenEmailAddress
        }

        public interface ILoginWithSocialAccountCallback {
            void onComplete(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials, CookieStore cookieStore);

            void onError(Error error, UserData userData);
        }

        public interface IRegisterUserWithFacebookCallback {
            void onComplete(SimpleAPIStatus status, Error error);
        }

        static void initialize(Context context, ServerMode mode, String appKey, String appVersion, String socialApiKey, String socialSecretKey) {
            // The resource context is set before the implementation initializes.
            RalnevanResource.setContext(context);
            impl.initialize(context, mode, appKey, appVersion, socialApiKey, socialSecretKey);
            WWRalnevan.setAppContext(context.getApplicationContext());
            // Read after impl.initialize, so it is the config of this initialize.
            WWRalnevan.setSdk(impl.getAppConfig());
            // A session is made only once; initializing again keeps the current one and its login.
            // A new one starts from the SDK's credentials with no user and no cookies.
            if (WWRalnevan.__private.getSession() == null) {
                Session session = new Session();
                session.update(RalnevanImpl.getCredentials(), null, null);
                WWRalnevan.setSession(session);
            }
            // Saved only after initialization returns, and commit writes before returning. The
            // keys consumerKey and consumerSecret hold the social API key and secret.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("serverMode", mode.name())
                    .putString("appKey", appKey)
                    .putString("appVersion", appVersion)
                    .putString("consumerKey", socialApiKey)
                    .putString("consumerSecret", socialSecretKey)
                    .commit();
        }

        /**
         * Initializes the SDK with the settings of its last initialize.
         *
         * @throws InvalidParameterException when it was never initialized on this device
         */
        public static void initializeFromSharedPreferences(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String mode = prefs.getString("serverMode", null);
            // serverMode marks a saved initialize; the other values may still be null.
            if (mode == null) {
                throw new InvalidParameterException("Ralnevan has no saved settings to initialize from");
            }
            // Renaming a ServerMode constant makes valueOf throw for settings saved under the old
            // name.
            initialize(context, ServerMode.valueOf(mode), prefs.getString("appKey", null), prefs.getString("appVersion", null),
                    prefs.getString("consumerKey", null), prefs.getString("consumerSecret", null));
        }

        public static void initialize(Context context) {
            initializeFromSharedPreferences(context);
        }

        public static boolean isInitialized() {
            return Ralnevan.isInitialized();
        }

        public static Context getContext() {
            return impl.getContext();
        }
        public static boolean isNetworkAvailable() {
            ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // No connectivity service or no active network counts as offline.
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /** Logged in: the SDK's credentials carry an OAuth token. */
        public static boolean isLoggedIn() {
            return getSession() != null && getSession().isLoggedIn();
        }

        public static Session getSession() {
            return WWRalnevan.__private.getSession();
        }
        /** The shards that hear the user's login (onRalnevanLogin) while registered. */
        private static final Set<ShardLifeCycleHandler> lifeCycleHandlers = new CopyOnWriteArraySet<ShardLifeCycleHandler>();

        static {
            // Registered once, when __private loads. The copy-on-write set lets handlers register
            // or unregister while a login is being delivered; a handler added meanwhile may miss
            // it.
            AuthNotifications.UserLogin.addObserver(new NotificationCenter.INotificationCenterCallback() {
                public void onNotificationReceived(Notification notification) {
                    for (ShardLifeCycleHandler handler : lifeCycleHandlers) {
                        handler.onRalnevanLogin();
                    }
                }
            });
        }

        public static void registerLifeCycleHandler(ShardLifeCycleHandler handler) {
            // Adding a handler twice keeps one entry, so it hears each login once.
            lifeCycleHandlers.add(handler);
        }

        public static void unregisterLifeCycleHandler(ShardLifeCycleHandler handler) {
            lifeCycleHandlers.remove(handler);
        }

        public static IEventReporterSession getEventReporter() {
            return impl.getRalnevanEventReporter();
        }

        public static ServerConfig getServerConfig() {
            // A new config on every call.
            return new ServerConfig();
        }

        public static AppConfig getConfig() {
            return impl.getAppConfig();
        }

        public static Credentials getConsumerCredentials() {
            return RalnevanImpl.getCredentials();
        }

        private static SessionHandler sessionHandler;

        /**
         * The handler of the SDK's native logins and registrations, made once from the SDK's
         * credentials and settings. A login through it logs the SDK in (its tokens, user id and
         * cookie go into the SDK's credentials, its user becomes the session's), a logout out.
         *
         * @throws InvalidConfigurationException when the SDK has no consumer key and secret
         */
        public static synchronized SessionHandler getSessionHandler() throws InvalidConfigurationException {
            // Made once; later calls return it unchanged, even after another initialize, because
            // its credentials, config and analytics session id are taken here.
            if (sessionHandler == null) {
                CommonSessionHandler.IOnLoginCallback login = new CommonSessionHandler.IOnLoginCallback() {
                    @Override
                    public void onLogin(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                        // Only a successful login changes the SDK's state.
                        if (status == CancelableAPIStatus.success) {
                            // The fields are copied into the SDK's own credentials object, so
                            // every holder of that object sees the login.
                            Credentials sdk = RalnevanImpl.getCredentials();
                            sdk.setAuthToken(credentials.getAuthToken());
                            sdk.setOAuthToken(credentials.getOAuthToken());
                            sdk.setOAuthTokenSecret(credentials.getOAuthTokenSecret());
                            sdk.setOAuth2Token(credentials.getOAuth2Token());
                            sdk.setUserId(credentials.getUserId());
                            sdk.setUserNickname(credentials.getUserNickname());
                            sdk.setCookie(credentials.getCookie());
                            getSession().update(sdk, sessionData.user, cookieStore);
                        }
                    }
                };
                CommonSessionHandler.IOnLogoutCallback logout = new CommonSessionHandler.IOnLogoutCallback() {
                    @Override
                    public void onLogout() {
                        // Tokens are cleared first, so the session is updated from credentials
                        // without them, with no user and no cookies.
                        RalnevanImpl.getCredentials().clearTokens();
                        getSession().update(RalnevanImpl.getCredentials(), null, null);
                    }
                };
                // Takes the analytics session id of the event reporter at this moment.
                sessionHandler = new SessionHandler(getContext(), getConsumerCredentials(), new ClientFactoryFactory(), getConfig(),
                        getEventReporter().getSessionId(), Ralnevan.getInstance().getSDKVersion(), Collections.singletonList(login),
                        Collections.singletonList(logout));
            }
            return sessionHandler;
        }

        /**
         * Logs in with a social account (e.g. "facebook") through the session handler. A login
         * that the server cannot match to a user reaches onError with the account's user data.
         *
         * @throws InvalidConfigurationException when the SDK has no consumer key and secret
         */
        public static void loginWithSocialAccount(String accessToken, String socialId, String email, String socialType,
                final ILoginWithSocialAccountCallback callback) throws InvalidConfigurationException {
            // The handler's second argument is the e-mail the login sends; the token travels in the account.
            getSessionHandler().loginWithSocialAccount(new SocialAccount(socialId, accessToken, socialType), email, null, null,
                    new SessionHandler.ILoginWithSocialAccountCallback() {
                        @Override
                        public void onLogin(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials,
                                CookieStore cookieStore) {
                            callback.onComplete(status, error, sessionData, credentials, cookieStore);
                        }

                        @Override
                        public void onSocialLogin(Error error, UserData userData) {
                            callback.onError(error, userData);
                        }
                    });
        }

        /** The client factory of the SDK's requests; each call makes a new one with the current credentials. */
        public static ClientFactory getClientFactory() {
            return impl.newClientFactory();
        }

        /** The nonces of the older store's requests; one pool for the process. */
        private static final PurchaseVerifier nonceProvider = new PurchaseVerifier();

        /**
         * The factory that binds the older store's billing service, in the store's package: a bind
         * by the action alone (implicit) is refused.
         */
        public static IMarketBillingServiceFactory getMarketBillingServiceFactory() {
            // A new factory on every call.
            return new GoogleMarketBillingServiceFactory() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean bindService(Context context, ServiceConnection connection) {
                    return context.bindService(new Intent(Consts.BIND_ACTION).setPackage("com.android.vending"), connection,
                            Context.BIND_AUTO_CREATE);
                }
            };
        }

        public static NonceProvider getNonceProvider() {
            return nonceProvider;
        }

        /**
         * The same single pool as getNonceProvider.
         */
        public static NonceProvider getBillingConfiguration() {
            return getNonceProvider();
        }
    }
}
