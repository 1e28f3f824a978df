/*
 * Answers requests from the in-app web page with native results. Each static method takes its
 * inputs as strings, usually a HashMap of names to values, and replies through a ResultCallback
 * with an HTTP-like status string ("200", "401", "404", "500") and a JSONObject body. Some methods
 * reply at once: they read device, app and stored credential data, or they post notifications.
 * pickImage, captureImage and loginWithFacebook instead register an ActivityResultListener with
 * RalnevanWebManager and start an activity, then reply when a result with their request code
 * arrives. updateUserSession writes into the same Credentials and guest-account storage that
 * sendDeviceInfo reads from.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.c2dm.C2DMBaseReceiver;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.util.DistributionUtil;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.SamsungAppsUtil;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseListener;
import com.ralnevan.ww.android.network.util.Credentials;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods that report through a ResultCallback; the methods that start
 * activities reply later from a listener rather than before they return.
 */
public class RalnevanWebBridge {
    /**
     * Tag for every Logger call in this class, taken from the class's simple name.
     */
    private static final String logTag = RalnevanWebBridge.class.getSimpleName();

    /**
     * Receiver for a bridge reply: onResult carries a status string such as "200" or "500" and a
     * JSON body, while onError is used when building the body or a network call throws.
     */
    public interface ResultCallback {
        void onResult(String status, JSONObject result);

        void onError(Exception e);
    }

    /**
     * Receive a notification message from a web page.
     */
    static void handleNotification(HashMap<String, String> params, final ResultCallback callback) {
        // The type parameter picks which notification is posted; an absent type, or one not
        // matched below, yields status 500 with an error message.
        String notificationType = params.get("type");
        if (notificationType == null) {
            callback.onResult("500", addErrorMessage(new JSONObject(),
                    "No notification type was given"));
        } else if ("UserSessionReestablished".equals(notificationType)) {
            // The three session notifications carry no payload: a bare notification with the same
            // name is posted through the shared NotificationCenter, and the reply is 200 with an
            // empty object.
            NotificationCenter.__private.getInstance().postNotification(
                    Notification.__private.create("UserSessionReestablished"));
            callback.onResult("200", new JSONObject());
        } else if ("UserLogin".equals(notificationType)) {
            NotificationCenter.__private.getInstance().postNotification(
                    Notification.__private.create("UserLogin"));
            callback.onResult("200", new JSONObject());
        } else if ("UserLogout".equals(notificationType)) {
            NotificationCenter.__private.getInstance().postNotification(
                    Notification.__private.create("UserLogout"));
            callback.onResult("200", new JSONObject());
        } else if ("UserGradeUpgrade".equals(notificationType)) {
            // UserGradeUpgrade needs a value parameter holding a JSON object with both nicknames
            // and both grades; each missing piece gives its own 500 message, checked in the order
            // below.
            JSONObject values = null;
            String jsonStr = params.get("value");
            if (jsonStr == null) {
                callback.onResult("500", addErrorMessage(new JSONObject(),
                        "No values were given for UserGradeUpgrade"));
                return;
            }
            // A parse failure is swallowed here and leaves values null, which the next check turns
            // into a 500 reply.
            try {
                values = new JSONObject(jsonStr);
            } catch (JSONException e) {
            }
            if (values == null) {
                callback.onResult("500", addErrorMessage(new JSONObject(),
                        "Values given for UserGradeUpgrade could not be parsed as JSON"));
            } else if (values.optString("previousNickname", null) == null) {
                callback.onResult("500", addErrorMessage(new JSONObject(),
                        "previousNickname was not given for UserGradeUpgrade"));
            } else if (values.optString("currentNickname", null) == null) {
                callback.onResult("500", addErrorMessage(new JSONObject(),
                        "currentNickname was not given for UserGradeUpgrade"));
            } else if (values.optInt("previousGrade", -559038737) == -559038737) {
                callback.onResult("500", addErrorMessage(new JSONObject(),
                        "previousGrade was not given for UserGradeUpgrade"));
            } else if (values.optInt("currentGrade", -559038737) == -559038737) {
                callback.onResult("500", addErrorMessage(new JSONObject(),
                        "currentGrade was not given for UserGradeUpgrade"));
            } else {
                // The whole parsed object, not only the four checked keys, is handed to the
                // notification through initWithJson before it is posted.
                Notification notification = Notification.__private
                        .create("UserGradeUpgrade");
                notification.initWithJson(values);
                NotificationCenter.__private.getInstance().postNotification(notification);
                callback.onResult("200", new JSONObject());
            }
        } else {
            callback.onResult("500", addErrorMessage(new JSONObject(),
                    "Invalid notification type was given"));
        }
    }

    /**
     * Builds one flat JSON snapshot of device, display, network, app configuration and stored
     * session data, and replies 200 with it. A JSONException from any put is thrown to the caller
     * instead of reaching the callback.
     */
    static void sendDeviceInfo(final ResultCallback callback) throws JSONException {
        final Context context = RalnevanImpl.getInstance().getApplicationContext();

        JSONObject results = new JSONObject();
        results.put("deviceName", Build.MODEL);
        results.put("osType", "Android");
        // CODENAME is "REL" on release builds, so this is usually "REL" followed by the release
        // string.
        results.put("osVersion", Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE);
        results.put("locale", Locale.getDefault().toString());
        // The offset is the default zone's current offset in seconds, including any daylight
        // saving in effect. For example, a zone nine hours ahead of UTC gives 32,400,000 ms / 1000
        // = "offset 32400" after its display name.
        String timezone = TimeZone.getDefault().getDisplayName(Locale.getDefault()) + " offset "
                + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        results.put("timezone", timezone);
        JSONObject deviceIds = new JSONObject();
        deviceIds.put("MVID", Ralnevan.getRalnevanVendorId());
        // ANDROID_ID and the telephony device id fall back to an empty string when the platform
        // returns null.
        String aid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        aid = aid != null ? aid : "";
        deviceIds.put("AID", aid);
        String tid = null;
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr != null) {
            tid = mTelephonyMgr.getDeviceId();
        }
        tid = tid != null ? tid : "";
        deviceIds.put("TID", tid);
        String mac = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                mac = wifiInfo.getMacAddress();
            }
        }
        deviceIds.put("MAC", mac);
        results.put("deviceIds", deviceIds);
        results.put("sdkVersion", Ralnevan.getInstance().getSDKVersion());
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        Method mGetRawH = null, mGetRawW = null;
        // displayWidth and displayHeight are the usable display size, which can exclude system
        // decoration such as a navigation bar; deviceWidth and deviceHeight below try to report
        // the full physical size.
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        results.put("displayWidth", displayWidth);
        results.put("displayHeight", displayHeight);
        // Fall back to the display size if the real size cannot be read
        int realWidth = displayWidth, realHeight = displayHeight;
        // Newer releases call getRealMetrics directly, while older ones look up getRawWidth and
        // getRawHeight by reflection. Any of the four reflection errors is ignored, so the two
        // size pairs may end up equal.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                display.getRealMetrics(metrics);
                realWidth = metrics.widthPixels;
                realHeight = metrics.heightPixels;
            } else {
                mGetRawH = Display.class.getMethod("getRawHeight");
                mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (NoSuchMethodException e) {
        }
        Logger.debug(logTag, "device width:" + realWidth + ", height:" + realHeight);
        results.put("deviceWidth", realWidth);
        results.put("deviceHeight", realHeight);
        // deviceToken is the push registration id that C2DMBaseReceiver has stored for this
        // context.
        String cloudMessageRegId = C2DMBaseReceiver.__private.getRegistrationId(context);
        results.put("deviceToken", cloudMessageRegId);
        String carrier = mTelephonyMgr.getNetworkOperatorName();
        // A null or empty operator name is reported as "UNKNOWN".
        carrier = carrier == null || "".equals(carrier) ? "UNKNOWN" : carrier;
        results.put("carrier", carrier);
        results.put("environment", Ralnevan.getInstance().getServerMode().toString());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a connected mobile or Wi-Fi network gives a value; no active network, a
        // disconnected one, or any other type such as ethernet leaves networkType empty.
        String networkType = "";
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        networkType = "mobile";
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        networkType = "wifi";
                        break;
                }
            }
        }
        results.put("networkType", networkType);
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // The app icon is sent inline as a JPEG data URI, so the page receives the image bytes in
        // this same reply.
        Drawable applicationIcon = packageManager.getApplicationIcon(applicationInfo);
        Bitmap applicationIconBitmap;
        if (applicationIcon instanceof BitmapDrawable) {
            applicationIconBitmap = ((BitmapDrawable) applicationIcon).getBitmap();
        } else {
            // An adaptive or vector icon is drawn into a bitmap of its own size.
            applicationIconBitmap = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(),
                    applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // Bounds must be set before draw, because a drawable's default bounds are empty and
            // the bitmap would stay blank.
            applicationIcon.setBounds(0, 0, applicationIconBitmap.getWidth(), applicationIconBitmap.getHeight());
            applicationIcon.draw(new Canvas(applicationIconBitmap));
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80 has no alpha channel, so transparent icon areas are not kept; NO_WRAP
        // keeps the Base64 text on one line, as a data URI needs.
        applicationIconBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        String applicationIconStrBase64 = "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(),
                Base64.NO_WRAP);
        results.put("appIcon", applicationIconStrBase64);
        // App key, app version, consumer key and consumer secret are copied straight from the
        // loaded app configuration.
        results.put("appKey", RalnevanImpl.getInstance().getAppConfig().getAppKey());
        results.put("appVersion", RalnevanImpl.getInstance().getAppConfig().getAppVersion());
        results.put("consumerKey", RalnevanImpl.getInstance().getAppConfig().getConsumerKey());
        results.put("consumerSecret", RalnevanImpl.getInstance().getAppConfig().getConsumerSecret());
        String distributionName = DistributionUtil.getDistributionName(context);
        results.put("distributionName", distributionName);
        boolean hasSamsungApps = SamsungAppsUtil.hasSamsungApps(context);
        results.put("hasSamsungApps", hasSamsungApps);
        String deviceEmail = "";
        // deviceEmail is the first account name that matches the platform email pattern, in the
        // order AccountManager lists the accounts, or empty when none match.
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                deviceEmail = account.name;
                break;
            }
        }
        results.put("deviceEmail", deviceEmail);
        // Every session field starts empty and stays empty when there are no stored credentials,
        // so the page always receives these keys.
        String authToken = "";
        String oauthToken = "";
        String oauthSecret = "";
        String oauth2Token = "";
        String userId = "";
        String userNickname = "";
        String cookie = "";

        Credentials credentials = RalnevanImpl.getCredentials();
        // The auth token is read only when hasAuthToken reports one, while the other credential
        // fields are read whenever credentials exist; each null becomes an empty string.
        if (credentials != null && credentials.hasAuthToken()) {
            authToken = credentials.getAuthToken();
            authToken = (authToken == null) ? "" : authToken;
        }
        if (credentials != null) {
            oauthToken = credentials.getOAuthToken();
            oauthToken = (oauthToken == null) ? "" : oauthToken;
            oauthSecret = credentials.getOAuthTokenSecret();
            oauthSecret = (oauthSecret == null) ? "" : oauthSecret;
            oauth2Token = credentials.getOAuth2Token();
            oauth2Token = (oauth2Token == null) ? "" : oauth2Token;
            userId = credentials.getUserId();
            userId = (userId == null) ? "" : userId;
            userNickname = credentials.getUserNickname();
            userNickname = (userNickname == null) ? "" : userNickname;
            cookie = credentials.getCookie();
            cookie = (cookie == null) ? "" : cookie;
        }
        results.put("authToken", authToken);
        results.put("oauthToken", oauthToken);
        results.put("oauthSecret", oauthSecret);
        results.put("oauth2Token", oauth2Token);
        results.put("userId", userId);
        results.put("userNickname", userNickname);
        results.put("cookie", cookie);
        // Get guest account credentials from the application context
        String guestNickname = MBUUser.getGuestNickname(context);
        String guestPassword = MBUUser.getGuestPassword(context);
        // Missing guest values become empty strings, the same value updateUserSession treats as a
        // request to clear the guest account.
        results.put("guestNickname", guestNickname == null ? "" : guestNickname);
        results.put("guestPassword", guestPassword == null ? "" : guestPassword);

        // analyticsSessionId is read from the event reporter at the time of the call.
        results.put("analyticsSessionId", RalnevanImpl.getInstance().getRalnevanEventReporter().getSessionId());

        callback.onResult("200", results);
    }

    /**
     * Reports whether at least one activity can take the intent. A null intent, which
     * createLaunchIntent gives for a package with no launch activity, returns false.
     */
    private static boolean canHandleIntent(Intent intent) {
        if (intent != null) {
            Context context = RalnevanImpl.getInstance().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            // Flags of 0 match every suitable activity without requiring the default category.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            return resolveInfos != null && resolveInfos.size() != 0;
        }
        return false;
    }

    private static Intent createLaunchIntent(Activity activity, String appIdentifier) {
        Intent launchIntent = null;
        if (URLUtil.isValidUrl(appIdentifier) || appIdentifier.indexOf("market://") == 0) {
            Logger.debug(logTag, "URL scheme");
            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appIdentifier));
            // The extra stores this app's package name under the key the platform browser reads as
            // its application id (the value of Browser.EXTRA_APPLICATION_ID).
            launchIntent.putExtra("com.android.browser.application_id", activity.getPackageName());
        } else {
            Logger.debug(logTag, "package name");
            Context context = activity.getApplicationContext();
            PackageManager pm = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher entry, and canHandleIntent then reports false.
            launchIntent = pm.getLaunchIntentForPackage(appIdentifier);
        }
        return launchIntent;
    }

    /**
     * Opens the app or link named by the url parameter. The reply is 500 with an error when url is
     * absent, 404 when nothing can handle the intent, or 200 sent right after startActivity,
     * without waiting for the launched app.
     */
    static void launchApp(Activity activity, HashMap<String, String> params, final ResultCallback callback) throws JSONException {
        String appIdentifier = params.get("url");
        JSONObject results = new JSONObject();
        String status;
        if (appIdentifier == null) {
            status = "500";
            results.put("error", "URL is missing");
        } else {
            Intent launchIntent = createLaunchIntent(activity, appIdentifier);
            if (canHandleIntent(launchIntent)) {
                Logger.debug(logTag, "launch - " + appIdentifier);
                activity.startActivity(launchIntent);
                status = "200";
            } else {
                status = "404";
            }
        }
        callback.onResult(status, results);
    }

    /**
     * Resolves url the same way as launchApp but only reports through installed whether something
     * can handle it, so a web address counts as installed whenever a browser can open it. The
     * status is 200 whenever url is present, even when installed is false, and 500 with an error
     * when url is absent.
     */
    static void checkAppInstalled(Activity activity, HashMap<String, String> params, final ResultCallback callback) throws JSONException {
        String appIdentifier = params.get("url");
        JSONObject results = new JSONObject();
        String status;
        if (appIdentifier == null) {
            status = "500";
            results.put("error", "URL is missing");
        } else {
            Intent launchIntent = createLaunchIntent(activity, appIdentifier);
            if (canHandleIntent(launchIntent)) {
                results.put("installed", true);
            } else {
                results.put("installed", false);
            }
            status = "200";
        }
        callback.onResult(status, results);
    }

    /**
     * Lets the user pick one gallery image and replies with a small thumbnail as a data URI. The
     * reply is 404 when no picker app exists or the user cancels, and 500 on any other failure.
     */
    static void pickImage(final Activity activity, final ResultCallback callback) {
        final Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
        pickImageIntent.setType("image/*");
        if (!NativeApiUtil.isIntentHandled(activity, pickImageIntent)) {
            callback.onResult("404", new JSONObject());
        } else {
            // The listener is registered before the picker starts and acts only on request code
            // 200, the code passed to startActivityForResult below.
            RalnevanWebManager.setResultListener(new RalnevanWebManager.ActivityResultListener() {
                @Override
                public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
                    if (requestCode == 200) {
                        if (resultCode == Activity.RESULT_OK) {
                            Uri dataUri = resultData.getData();
                            int inSampleSize = 1;
                            Bitmap thumbnail = null;
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // This first decode reads only the image size. A second stream is
                                // opened afterwards because this pass has already consumed the
                                // first one.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(dataUri),
                                        null, options);
                                int origWidth = options.outWidth;
                                int origHeight = options.outHeight;
                                // The sample size is the smaller of the two side ratios to 160, so
                                // the shorter side stays at least about 160 pixels. For a 1200x800
                                // image the factors are 7 and 5, so 5 is chosen; the decoder
                                // rounds that down to the power of two 4, giving 300x200. A side
                                // under 160 gives 0, which the decoder treats as 1.
                                int factorW = origWidth / 160;
                                int factorH = origHeight / 160;
                                inSampleSize = factorW < factorH ? factorW : factorH;
                                options.inJustDecodeBounds = false;
                                options.inSampleSize = inSampleSize;
                                // inPurgeable lets the system reclaim the decoded pixels under
                                // memory pressure on releases that still honour the flag.
                                options.inPurgeable = true;
                                Bitmap image = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(dataUri),
                                        null, options);
                                if (image != null) {
                                    thumbnail = NativeApiUtil.createThumbnail(image);
                                    // The source bitmap is recycled only when createThumbnail
                                    // returned a different bitmap, so the bitmap about to be sent
                                    // back is not freed.
                                    if (thumbnail != image) {
                                        image.recycle();
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                // A missing file is logged and leaves thumbnail null; the reply is
                                // then decided by what toDataUri returns below.
                                Logger.error(logTag, "Unable to decode picked image from stream", e);
                            }
                            // The thumbnail is converted before it is recycled, because a recycled
                            // bitmap's pixels can no longer be read.
                            String imageStr = NativeApiUtil.toDataUri(thumbnail);
                            if (thumbnail != null) {
                                thumbnail.recycle();
                            }
                            JSONObject results = new JSONObject();
                            // An empty string from toDataUri is the failure signal and gives 500;
                            // otherwise the URI is returned under data.
                            if (imageStr.length() == 0) {
                                callback.onResult("500", addErrorMessage(results,
                                        "Unable to load picked image"));
                            } else {
                                try {
                                    results.put("data", imageStr);
                                    callback.onResult("200", results);
                                } catch (JSONException e) {
                                    callback.onError(e);
                                }
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            // A cancelled picker gives 404, the same status as a missing picker
                            // app, so the page sees both cases alike.
                            callback.onResult("404", new JSONObject());
                        } else {
                            callback.onResult("500", addErrorMessage(new JSONObject(),
                                    "Unknown error occurred while picking image"));
                        }
                    }
                }
            });
            activity.startActivityForResult(pickImageIntent, 200);
        }
    }

    /**
     * Copies session values sent by the page into the stored credentials and the guest account,
     * then replies 200 in every case. A parameter absent from params is read as null and still
     * passed to every save and set call. Nothing is written to credentials when none exist.
     */
    static void updateUserSession(HashMap<String, String> params, final ResultCallback callback) {
        JSONObject results = new JSONObject();
        Context context = RalnevanImpl.getInstance().getApplicationContext();
        String userId = params.get("userId");
        String userNickname = params.get("userNickname");
        String authToken = params.get("authToken");
        String oauthToken = params.get("oauthToken");
        String oauthSecret = params.get("oauthSecret");
        String oauth2Token = params.get("oauth2Token");
        String guestNickname = params.get("guestNickname");
        String guestPassword = params.get("guestPassword");
        String cookie = params.get("cookie");
        Credentials credentials = RalnevanImpl.getCredentials();
        if (credentials != null) {
            // The auth token and cookie go through saveAuthToken and saveCookie as well as into
            // the Credentials object.
            RalnevanImpl.getInstance().saveAuthToken(authToken);
            RalnevanImpl.getInstance().saveCookie(cookie);
            credentials.setAuthToken(authToken);
            credentials.setOAuthToken(oauthToken);
            credentials.setOAuthTokenSecret(oauthSecret);
            credentials.setOAuth2Token(oauth2Token);
            credentials.setUserId(userId);
            credentials.setUserNickname(userNickname);
            credentials.setCookie(cookie);
        }
        // An absent guest key leaves the account as it is, an empty string calls
        // clearGuestAccount, and any other value is stored. Nickname is handled before password,
        // so nickname "" with password "p" first clears the account and then stores "p".
        if (guestNickname != null) {
            if (guestNickname.equals("")) {
                MBUUser.clearGuestAccount(context);
            } else {
                MBUUser.setGuestNickname(context, guestNickname);
            }
        }
        if (guestPassword != null) {
            if (guestPassword.equals("")) {
                MBUUser.clearGuestAccount(context);
            } else {
                MBUUser.setGuestPassword(context, guestPassword);
            }
        }

        callback.onResult("200", results);
    }

    /**
     * Takes a photo with a camera app and replies with a thumbnail data URI, using the same status
     * meanings as pickImage.
     */
    static void captureImage(final Activity activity, final ResultCallback callback) {
        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!NativeApiUtil.isIntentHandled(activity, captureImageIntent)) {
            callback.onResult("404", new JSONObject());
        } else {
            // The prefix combines the date and the time to the second, so captures taken in
            // different seconds get different prefixes.
            String timestamp =
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String filename = "IMG_" + timestamp + "_";
            File image = NativeApiUtil.createTempImageFile(activity, filename, ".jpg");

            final String imagePath;
            // When a file exists, EXTRA_OUTPUT asks the camera to write the full image into it.
            // Without a file no output is set, and only the small bitmap the camera returns in the
            // data extra is available.
            if (image != null) {
                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                imagePath = image.getAbsolutePath();
            } else {
                imagePath = null;
            }
            // Acts only on request code 100, the code used to start the camera below.
            RalnevanWebManager.setResultListener(new RalnevanWebManager.ActivityResultListener() {
                @Override
                public final void onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == 100) {
                        if (resultCode == Activity.RESULT_OK) {
                            JSONObject results = new JSONObject();
                            Bitmap thumbnail = null;
                            // The saved file is decoded with the same 160-pixel sample sizing as
                            // pickImage, then passed to cropCenter.
                            if (imagePath != null) {
                                int inSampleSize = 1;
                                BitmapFactory.Options options =
                                        new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(imagePath, options);
                                int origWidth = options.outWidth;
                                int origHeight = options.outHeight;
                                int factorW = origWidth / 160;
                                int factorH = origHeight / 160;
                                inSampleSize = factorW < factorH ? factorW : factorH;
                                options.inJustDecodeBounds = false;
                                options.inSampleSize = inSampleSize;
                                options.inPurgeable = true;
                                Bitmap image = BitmapFactory.decodeFile(imagePath, options);
                                if (image != null) {
                                    thumbnail = NativeApiUtil.cropCenter(image);
                                    if (thumbnail != image) {
                                        image.recycle();
                                    }
                                }
                            }
                            // If the file was missing or could not be decoded, the bitmap in the
                            // result's data extra is used instead and turned into a thumbnail.
                            if (thumbnail == null) {
                                Bitmap thumbnailFromData = data.getParcelableExtra("data");
                                if (thumbnailFromData != null) {
                                    thumbnail = NativeApiUtil.createThumbnail(thumbnailFromData);
                                    if (thumbnail != thumbnailFromData) {
                                        thumbnailFromData.recycle();
                                    }
                                }
                            }
                            String imageStr = NativeApiUtil.toDataUri(thumbnail);
                            if (imageStr.length() == 0) {
                                callback.onResult("500", addErrorMessage(results,
                                        "No or bad image data returned"));
                            } else {
                                try {
                                    results.put("data", imageStr);
                                    callback.onResult("200", results);
                                } catch (JSONException e) {
                                    callback.onError(e);
                                }
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            // A cancel gives 404 and any other result code gives 500, matching
                            // pickImage.
                            callback.onResult("404", new JSONObject());
                        } else {
                            callback.onResult("500", addErrorMessage(new JSONObject(),
                                    "Unknown error occurred while capturing image"));
                        }
                    }
                }
            });
            activity.startActivityForResult(captureImageIntent, 100);
        }
    }

    /**
     * Signs in through the installed Facebook app's single sign-on activity and, given an access
     * token, reads the user's profile from the Graph API. The reply is 404 when the app is absent,
     * 401 when no token comes back, and 200 with profile fields on success; a parse or network
     * failure goes to onError.
     */
    static void loginWithFacebook(final Activity activity, final ResultCallback callback)
            throws PackageManager.NameNotFoundException, JSONException {
        JSONObject facebookData = new JSONObject();
        ApplicationInfo ai = null;
        // The Facebook application id is read from this package's manifest meta-data, and a
        // NameNotFoundException propagates to the caller.
        ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        String clientId = bundle.getString("com.facebook.sdk.ApplicationId");
        Logger.debug(logTag, "Client id : " + clientId);
        Intent loginIntent = new Intent();
        // An explicit component targets the Facebook app's ProxyAuth activity, so canHandleIntent
        // returns false when that app is not installed.
        loginIntent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        loginIntent.putExtra("client_id", clientId);
        loginIntent.putExtra("requestToken", "fb_native_sso");
        loginIntent.putExtra("scope", "email, user_birthday");
        if (!canHandleIntent(loginIntent)) {
            facebookData.put("error", "Facebook App is not installed");
            callback.onResult("404", facebookData);
        } else {

            // Acts only on request code 1234, the code used to start the login activity below.
            RalnevanWebManager.setResultListener(new RalnevanWebManager.ActivityResultListener() {

                @Override
                public final void onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == 1234) {
                        Logger.debug(logTag, "requestCode : " + requestCode);
                        Logger.debug(logTag, "resultCode : " + resultCode);
                        JSONObject facebookData = new JSONObject();
                        // A missing result intent, or one without extras, is taken as the user not
                        // authorizing and gives 401.
                        if (data == null) {
                            try {
                                facebookData.put("error", "No Authorized by user");
                                callback.onResult("401", facebookData);
                            } catch (JSONException e) {
                                callback.onError(e);
                            }
                        } else {
                            Bundle facebookBundle = null;

                            if (data != null) {
                                facebookBundle = data.getExtras();
                            }
                            if (facebookBundle == null) {

                                try {
                                    facebookData.put("error", "No Authorized by user");
                                    callback.onResult("401", facebookData);
                                } catch (JSONException e) {
                                    callback.onError(e);
                                }
                            } else {
                                for (String key : facebookBundle.keySet()) {
                                    String value = facebookBundle.getString(key);
                                    // The access token is not written to the log
                                    Logger.debug(logTag, key + " : "
                                            + ("access_token".equals(key) ? "***" : value));
                                }

                                // Only a result carrying access_token leads on to the profile
                                // request; any other bundle gives 401.
                                if (requestCode == 1234 && facebookBundle.containsKey("access_token")) {
                                    final String accessToken = facebookBundle.getString("access_token");
                                    //Make httpclient for getting information by accesstoken
                                    HttpClient httpClient = new HttpClient();
                                    HttpRequest httpRequest = new HttpRequest();
                                    httpRequest.setMethod("GET");

                                    try {
                                        // The token is URL-encoded before it is appended as a
                                        // query parameter, so reserved characters cannot split the
                                        // query.
                                        httpRequest.setPath("https://graph.facebook.com/me?format=json&access_token="
                                                + URLEncoder.encode(accessToken, "utf-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        callback.onError(e);
                                        return;
                                    }

                                    httpClient.send(httpRequest, new HttpResponseListener() {

                                        @Override
                                        public final void onFailure(Throwable t, String data) {
                                            // Network failures are wrapped in an Exception and
                                            // sent to onError, never to onResult.
                                            callback.onError(new Exception(t));
                                        }

                                        @Override
                                        public final void onSuccess(String data) {

                                            JSONObject facebookObject;
                                            try {
                                                // id, birthday, first_name and last_name are read
                                                // with get, so if any of them is missing a
                                                // JSONException is thrown and the reply goes to
                                                // onError; only email is optional.
                                                facebookObject = new JSONObject(data);
                                                JSONObject result = new JSONObject();
                                                result.put("accessToken", accessToken);
                                                result.put("facebookId", facebookObject.get("id"));
                                                // If the user does not share an email address, an empty string is returned.
                                                result.put("emailAddress", facebookObject.has("email") ? facebookObject.get("email") : "");
                                                // The photo URL is built from the id rather than
                                                // fetched, and points at the Graph picture endpoint
                                                // for that user.
                                                result.put("photo", "https://graph.facebook.com/" + facebookObject.get("id") + "/picture");
                                                result.put("birthday", facebookObject.get("birthday"));
                                                result.put("firstName", facebookObject.get("first_name"));
                                                result.put("lastName", facebookObject.get("last_name"));
                                                callback.onResult("200", result);

                                            } catch (JSONException e) {
                                                callback.onError(new Exception(e));
                                            }
                                        }

                                    });
                                } else {
                                    try {
                                        facebookData.put("error", "No Authorized by user");
                                        callback.onResult("401", facebookData);
                                    } catch (JSONException e) {
                                        callback.onError(e);
                                    }
                                }

                            }

                        }
                    }
                }
            });
            activity.startActivityForResult(loginIntent, 1234);
        }
    }

    /**
     * Puts message under error in the given object and returns that same object, so the call can
     * be passed straight to onResult. A JSONException is only logged, which leaves the object
     * without the message.
     */
    protected static JSONObject addErrorMessage(JSONObject json, String message) {
        try {
            json.put("error", message);
        } catch (JSONException e) {
            Logger.error(logTag, "Failed to add error message to json", e);
        }
        return json;
    }
}
