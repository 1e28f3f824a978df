/*
 * Holds one process-wide instance, handed to Ralnevan by the static block, and static state shared
 * by all callers: credentials, event-report session factory and session, client factory creator
 * and activity tracker. initialize must run first: it keeps the application context, builds
 * AppConfig, loads a saved auth token and cookie from the private "session" preferences into the
 * credentials, starts event reporting, requests C2DM registration and subscribes to auth
 * notifications. Lifecycle hooks and static report methods then forward to the analytics manager,
 * tracker and session. tryReestablishSession posts device details plus a guest login or saved
 * token to the bank server and stores the returned tokens.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.ralnevan.android.analytics.ErrorEvent;
import com.ralnevan.android.analytics.GameEvent;
import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsActivity;
import com.ralnevan.android.analytics.internal.AnalyticsActivityManager;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.android.analytics.internal.SystemEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.analytics.ActivityTracker;
import com.ralnevan.ww.android.analytics.ApplicationActivityTracker;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.ClientFactoryCreator;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.HashUtil;
import com.ralnevan.ww.android.network.util.JsonRequestBody;
import com.ralnevan.ww.android.network.util.UrlUtil;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class RalnevanImpl implements RalnevanApi {

    public static final String TAG = "RalnevanImpl";

    /**
     * Holds the application context rather than the activity passed to initialize; it stays null
     * until then, and the preference, vendor id and session methods all dereference it.
     */
    private Context context = null;
    /**
     * Set by initialize before appConfig reads the social and bank server URLs from it, and mapped
     * there to an event-report target.
     */
    private ServerMode serverMode;
    /**
     * Non-null exactly when isInitialized returns true; getAppKey and getAppVersion throw
     * NullPointerException while it is still null.
     */
    private AppConfig appConfig = null;

    /**
     * The single instance is created eagerly so the static block can hand it to Ralnevan as soon as
     * the class loads.
     */
    private static RalnevanImpl instance = new RalnevanImpl();

    /**
     * One object shared by every client factory, the auth observers and tryReestablishSession; it
     * is created once in the static block and only mutated in place afterwards, never replaced.
     */
    private static Credentials credentials;

    /**
     * These statics outlive any single initialize call; the guarded ones are built only while
     * still null, so a second call reuses them.
     */
    private static EventReporterSessionFactory sessionFactory;
    private static IEventReporterSession eventReporterSession;
    private static ClientFactoryCreator clientFactory;
    private static IAnalyticsActivity analyticsActivity;
    private static ActivityTracker activityTracker;
    /**
     * Set on the first initialize so later calls return before adding a second copy of each auth
     * observer.
     */
    private static boolean observing;

    static {
        // Runs at class load; instance is declared above this block, so it is already built when
        // handed over, and getCredentials never returns null.
        Ralnevan.setRalnevanImpl(instance);
        credentials = new Credentials();
    }

    /**
     * Steps run in a fixed order: config and credentials first, then event reporting, tracker,
     * push registration, client factory and finally the one-time observers. Failures in event
     * setup are swallowed, so the later steps still run.
     */
    public void initialize(Context activity, ServerMode serverMode, String appKey, String appVersion, String socialApiKey, String socialSecretKey) {
        // Keeping only the application context avoids holding a reference to the calling activity.
        context = activity.getApplicationContext();

        Logger.info(TAG, "Initializing ralnevan NDK version: " + getSDKVersion());

        // Must be stored before the getServerMode calls below; a null mode throws
        // NullPointerException on the URL lookup, before the InvalidParameterException branch is
        // reached.
        this.serverMode = serverMode;

        appConfig = new AppConfig();
        appConfig.setAppKey(appKey);
        appConfig.setAppVersion(appVersion);
        appConfig.setSocialServerUrl(getServerMode().getSocialServerUrl());
        appConfig.setBankServerUrl(getServerMode().getBankServerUrl());
        appConfig.setConsumerKey(socialApiKey);
        appConfig.setConsumerSecret(socialSecretKey);

        credentials.setConsumerKey(socialApiKey);
        credentials.setConsumerSecret(socialSecretKey);

        // Null when nothing was saved; null or empty tokens leave the credentials untouched.
        String authToken = loadAuthToken();
        // Both operands of the non-short-circuit & are evaluated, which does not throw for null
        // because "".equals(null) is false.
        if ((authToken != null) & (!"".equals(authToken))) {
            credentials.setAuthToken(authToken);
        }

        // loadCookie defaults to an empty string, so a cookie that was never saved is skipped by
        // the empty check.
        String cookie = loadCookie();
        if ((cookie != null) & (!"".equals(cookie))) {
            credentials.setCookie(cookie);
        }

        // Make sure event logging is initialized
        try {
            String mAppKey = appConfig.getAppKey();
            String mAppVersion = appConfig.getAppVersion();
            EventReporterSessionFactory.TargetServer mTarget = null;

            // Four modes map to three targets, with both staging modes sharing staging. Any other
            // value throws InvalidParameterException, which the catch below only prints, leaving
            // sessionFactory null so later newAnalyticsActivity calls throw.
            ServerMode currentMode = getInstance().getServerMode();
            if (currentMode == ServerMode.SANDBOX) {
                mTarget = EventReporterSessionFactory.TargetServer.sandbox;
            } else if (currentMode == ServerMode.SANDBOX_STAGING) {
                mTarget = EventReporterSessionFactory.TargetServer.staging;
            } else if (currentMode == ServerMode.PRODUCTION_STAGING) {
                mTarget = EventReporterSessionFactory.TargetServer.staging;
            } else if (currentMode == ServerMode.PRODUCTION) {
                mTarget = EventReporterSessionFactory.TargetServer.production;
            } else {
                throw new InvalidParameterException(RalnevanResource.getString("ralnevan_invalid_server_mode"));
            }

            // The factory, session and "Game" activity are static and created only when null, so a
            // second initialize keeps the first app key, version and target, and ralnevanBoot is
            // reported once per process.
            if (sessionFactory == null) {
                sessionFactory = new EventReporterSessionFactory(
                        mTarget,
                        "US",
                        mAppKey,
                        mAppVersion,
                        getInstance().getSDKVersion(),
                        "",
                        context);
            }
            if (eventReporterSession == null) {
                // This session's id becomes the event-report token in every ClientFactory made by
                // newClientFactory.
                eventReporterSession = sessionFactory.newSession("Ralnevan");
                eventReporterSession.report(new SystemEvent("ralnevanBoot"));
            }
            if (analyticsActivity == null) {
                // Requires sessionFactory from just above; newAnalyticsActivityInternal also
                // registers the activity with AnalyticsActivityManager, so the lifecycle hooks
                // reach it.
                analyticsActivity = getInstance().newAnalyticsActivity("Game");
                analyticsActivity.onStart();
            }
        } catch (IEventReporter.EventReportException e) {
            // Either failure is printed and swallowed; any static not yet created stays null for
            // the rest of the process unless a later initialize succeeds.
            e.printStackTrace();
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }

        // Replaced on every initialize call, unlike the guarded statics; the cast throws
        // ClassCastException if the stored context is not an Application.
        activityTracker = new ApplicationActivityTracker((Application) getInstance().getApplicationContext());

        // API level 7 and below skip registration; above that, registration also needs the RECEIVE
        // permission granted to this package, otherwise only an error is logged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            Logger.error("C2DMReceiver", "Android API Level needs to be 8 or higher for push notifications to work - disabeling");
        } else if (context.getPackageManager().checkPermission("com.google.android.c2dm.permission.RECEIVE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            // Addressed to the C2DM service's package: newer Android refuses implicit service intents.
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
            // The PendingIntent carries this app's identity to the registration service.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
            context.startService(registrationIntent);
            Logger.debug("C2DMReceiver", "Started registration intent");
        } else {
            Logger.error("C2DMReceiver", "Expected to have permission com.google.android.c2dm.permission.RECEIVE");
        }

        // Built once; newClientFactory dereferences it, so it must be set by initialize before any
        // client is requested.
        if (clientFactory == null) {
            clientFactory = new DefaultClientFactory();
        }

        // Each observer calls Long.parseLong on the stored user id, so a non-numeric id throws
        // inside the notification. Observers are added by the first initialize call only.
        if (observing) {
            return;
        }
        observing = true;
        // Login, session re-established and grade upgrade all push the stored user id and nickname
        // into sessionFactory, read at notification time; logout clears the user. A null
        // sessionFactory, left by failed event setup, makes these callbacks throw.
        AuthNotifications.UserLogin.addObserver(new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(Notification notification) {
                sessionFactory.setUser(
                        Long.parseLong(credentials.getUserId()),
                        credentials.getUserNickname());
            }});

        AuthNotifications.UserLogout.addObserver(new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(Notification notification) {
                sessionFactory.clearUser();
            }});

        AuthNotifications.UserSessionReestablished.addObserver(new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(Notification notification) {
                sessionFactory.setUser(
                        Long.parseLong(credentials.getUserId()),
                        credentials.getUserNickname());
            }});

        AuthNotifications.UserGradeUpgrade.addObserver(new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(Notification notification) {
                sessionFactory.setUser(
                        Long.parseLong(credentials.getUserId()),
                        credentials.getUserNickname());
            }});
    }

    /**
     * Until Ralnevan reports initialization this only logs, which also keeps activityTracker,
     * assigned only in initialize, from being used while null.
     */
    public void onPause() {
        if (Ralnevan.isInitialized()) {
            AnalyticsActivityManager.getInstance().onPause();
            activityTracker.onPause();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }

    }

    public void onResume() {
        if (Ralnevan.isInitialized()) {
            AnalyticsActivityManager.getInstance().onResume();
            activityTracker.onResume();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }
    }

    /**
     * Unlike onPause and onResume, only the analytics manager is told; the tracker is not.
     */
    public void onStop() {
        if (Ralnevan.isInitialized()) {
            AnalyticsActivityManager.getInstance().onStop();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }
    }

    /**
     * Ends analytics activities by calling the manager's onStop, the same call onStop makes.
     */
    public void onDestroy() {
        if (Ralnevan.isInitialized()) {
            AnalyticsActivityManager.getInstance().onStop();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }
    }

    public void onRestart() {
        if (Ralnevan.isInitialized()) {
            AnalyticsActivityManager.getInstance().onRestart();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }
    }

    /**
     * Read from the resource table, so it works before initialize.
     */
    public String getSDKVersion() {
        return RalnevanResource.getString("ralnevan_sdkVersion");
    }

    /**
     * Callback form always reports success with a null error and the same string as the instance
     * method.
     */
    public static void getSDKVersion(IGetSDKVersionCallback callback) {
        callback.onResult(SimpleAPIStatus.success, null, getInstance().getSDKVersion());
    }

    /**
     * Throws NullPointerException before initialize, because appConfig is still null.
     */
    public String getAppVersion() {
        return appConfig.getAppVersion();
    }

    public String getAppKey() {
        return appConfig.getAppKey();
    }

    public static RalnevanImpl getInstance() {
        return instance;
    }

    /**
     * True once appConfig exists, even when event-session setup inside initialize failed.
     */
    public boolean isInitialized() {
        return appConfig != null;
    }

    public IAnalyticsActivity newAnalyticsActivity() {
        // Passes an empty name, not null.
        return newAnalyticsActivity("");
    }

    public IAnalyticsActivity newAnalyticsActivity(String activityName) {
        return newAnalyticsActivityInternal(activityName);
    }

    public ServerMode getServerMode() {
        return serverMode;
    }

    /**
     * Needs context from initialize. With no Wi-Fi manager or connection info the empty string is
     * hashed, so every such device yields the same id.
     */
    public String getRalnevanVendorId() {
        String macAddress = "";

        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                macAddress = info.getMacAddress();
                // Android 6 and newer give every app one constant MAC: the device's ANDROID_ID stands in.
                if ("02:00:00:00:00:00".equals(macAddress)) {
                    macAddress = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                // getMacAddress and the ANDROID_ID lookup can both return null; normalizing to
                // empty keeps toLowerCase below from throwing.
                macAddress = macAddress == null ? "" : macAddress;
            }
        }

        // A fixed locale makes case folding independent of the device language, so "AB" and "ab"
        // hash alike everywhere.
        macAddress = macAddress.toLowerCase(Locale.ENGLISH);
        return HashUtil.hash(macAddress);
    }

    public static void getRalnevanVendorId(IGetRalnevanVendorIdCallback callback) {
        callback.onResult(SimpleAPIStatus.success, null, getInstance().getRalnevanVendorId());
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The web manager decides the result; nothing else is updated here.
        return RalnevanWebManager.onActivityResult(requestCode, resultCode, data);
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * Needs the session from initialize; a report failure is logged rather than thrown to the
     * caller.
     */
    public static void reportAnalyticsEvent(String pageName) {
        try {
            eventReporterSession.reportEvent(pageName);
        } catch (IEventReporter.EventReportException e) {
            Logger.info(TAG, "Event could not be recorded.", e);
        }
    }

    /**
     * Both strings must parse as JSON objects; "{}" works, while "[1]" lands in the JSONException
     * branch and nothing is reported.
     */
    public static void reportGameEvent(String eventId, String valueJSONString, String detailJSONString) {
        try {
            JSONObject value = new JSONObject(valueJSONString);
            JSONObject detail = new JSONObject(detailJSONString);
            eventReporterSession.report(new GameEvent(eventId, value, detail));
        } catch (IEventReporter.EventReportException e) {
            Logger.info(TAG, "Game event could not be recorded", e);
        } catch (JSONException e) {
            Logger.info(TAG, "JSON error when reporting Game event", e);
        }
    }

    public static void reportErrorEvent(String detailString) {
        try {
            eventReporterSession.report(new ErrorEvent(detailString));
        } catch (IEventReporter.EventReportException e) {
            Logger.info(TAG, "Error event could not be recorded", e);
        }
    }

    public Context getContext() {
        return context;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Each call makes a new factory sharing the one credentials object, with the current session
     * id as report token; both clientFactory and eventReporterSession must already be set by
     * initialize.
     */
    public ClientFactory newClientFactory(String bankStoreVisitId) {
        return clientFactory.create(credentials,
            eventReporterSession.getSessionId(), bankStoreVisitId, getInstance().getAppKey(), getInstance().getAppVersion(), getInstance().getSDKVersion());
    }

    public ClientFactory newClientFactory() {
        // Passes null as the bank store visit id.
        return newClientFactory(null);
    }

    public IEventReporterSession getRalnevanEventReporter() {
        return eventReporterSession;
    }

    /**
     * Throws until initialize has built the session factory; every new activity is registered with
     * AnalyticsActivityManager so lifecycle hooks reach it.
     */
    public static AnalyticsActivity newAnalyticsActivityInternal(String name) {
        if (sessionFactory == null) {
            throw new RuntimeException("Ralnevan is not fully initialized.");
        }
        AnalyticsActivity activity = new AnalyticsActivity(name, sessionFactory);
        AnalyticsActivityManager.getInstance().addActivity(activity);

        return activity;
    }


    /**
     * Writes to the same private "session" preferences file that loadAuthToken and initialize
     * read; commit writes synchronously and its result is returned. A null token writes nothing
     * and returns false.
     */
    public boolean saveAuthToken(String authToken) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        boolean saved = false;
        if (authToken != null) {
            editor.putString("auth_token", authToken);
            saved = editor.commit();
        }

        return saved;
    }

    /**
     * Returns null when no token was saved.
     */
    public String loadAuthToken() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPrefs.getString("auth_token", null);
    }

    /**
     * Same pattern as saveAuthToken under the cookie key; loadCookie later defaults to empty
     * instead of null.
     */
    public boolean saveCookie(String cookie) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        boolean saved = false;
        if (cookie != null) {
            editor.putString("cookie", cookie);
            saved = editor.commit();
        }

        return saved;
    }

    public String loadCookie() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPrefs.getString("cookie", "");
    }

    /**
     * Returns the shared field itself, so changes through it reach every later client factory and
     * observer.
     */
    public static Credentials getCredentials() {
        return credentials;
    }


    @PrivateAPI
    public interface IGetSDKVersionCallback {
        public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String sdkVersion);
    }

    @PrivateAPI
    public interface IGetRalnevanVendorIdCallback {
        public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String ralnevanVendorId);
    }

    /**
     * onSuccess receives the shared, updated credentials; onFailure carries no reason.
     */
    public static interface ReestablishSessionCallback {
        public void onSuccess(Credentials c);
        public void onFailure();
    }

    /**
     * Needs initialize first, since it reads context, appConfig and the event session. The
     * callback runs either directly here, when no login data exists or encoding fails, or from the
     * response handler.
     */
    public void tryReestablishSession(final ReestablishSessionCallback callback) throws JSONException, InvalidCredentialsConfigurationException {
        String gamertag = MBUUser.getGuestNickname(context);
        String password = MBUUser.getGuestPassword(context);

        // OAuth tokens and the cookie are cleared up front, so a failed attempt leaves them empty;
        // the auth token is kept because it may be sent below.
        credentials.setOAuth2Token("");
        credentials.setOAuthToken("");
        credentials.setOAuthTokenSecret("");
        credentials.setCookie("");

        final JSONObject json = new JSONObject();
        // Device id is "aid:" followed by the ANDROID_ID.
        json.put("id", "aid:" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        json.put("device_type", Build.MODEL);
        // For a release build the codename is "REL", so release 10 gives "REL 10".
        json.put("os_version", Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE);
        TimeZone timezone = TimeZone.getDefault();
        // The offset now, daylight saving included; for example, UTC-5 gives -18000000 / 1000 = -18000 seconds.
        json.put("timezone", timezone.getDisplayName(Locale.getDefault()) + " offset " + timezone.getOffset(System.currentTimeMillis()) / 1000);
        json.put("locale", Locale.getDefault().toString());

        // Guest nickname and password win when both are non-empty; otherwise the stored auth token
        // is sent, and with neither the callback fails without any request.
        if (gamertag != null && password != null && gamertag.length() > 0 && password.length() > 0) {
            json.put("gamertag", gamertag);
            json.put("password", password);
        } else {
            if (credentials.hasAuthToken()) {
                json.put("auth_token", credentials.getAuthToken());
            } else {
                callback.onFailure();
                return;
            }
        }

        // Signed client whose base URL UrlUtil builds from the bank server URL and app key; the
        // request below posts to path "session".
        final ApiClient client = newClientFactory().newClient(RequestSender.SIGNED);
        client.setBaseUrl(UrlUtil.buildUrl(getAppConfig().getBankServerUrl(), getAppKey()));

        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setPath("session");
        try {
            // An encoding failure reports onFailure and sends nothing.
            request.setBody(new JsonRequestBody(json.toString()));
        } catch (UnsupportedEncodingException e) {
            callback.onFailure();
            return;
        }
        client.send(request, new JsonResponseHandler(client) {
            @Override
            public void onSuccess(JSONObject responseObject, String cookie) {
                try {
                    String authToken = responseObject.getString("auth_token");
                    // Saved before the credentials are updated, so the next initialize reloads it;
                    // the save results are ignored.
                    saveAuthToken(authToken);

                    saveCookie(cookie);

                    credentials.setAuthToken(authToken);
                    credentials.setOAuthToken(responseObject.getString("oauth_token"));
                    credentials.setOAuthTokenSecret(responseObject.getString("oauth_secret"));
                    credentials.setOAuth2Token(responseObject.getString("oauth2_token"));
                    credentials.setCookie(cookie);

                    callback.onSuccess(credentials);
                } catch (JSONException e) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(com.ralnevan.global.android.lang.Error error, JSONObject responseObject) {
                Logger.info("RalnevanJsonHttpResponseHandler", "session - error", error);
                callback.onFailure();
            }
        });
    }

}
