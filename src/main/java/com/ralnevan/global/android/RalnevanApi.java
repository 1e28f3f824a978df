package com.ralnevan.global.android;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.analytics.IAnalyticsActivity;

/**
 * Entry points the game calls. Every method except initialize and isInitialized assumes initialize
 * has already run.
 */
public interface RalnevanApi {
    /**
     * Initializes Ralnevan and must be called from your activity.
     * Sets the server mode and your credentials, starts event logging
     * and registers for C2DM push notifications.
     *
     * @param activity           the Activity returned from your main initialization function.
     * @param mode               the {@code ServerMode} enum indicating the mode you are running in.
     * @param appKey             the app key of your game.
     * @param appVersion         the app version string.
     * @param socialApiKey       the social api key of your game.
     * @param socialSecretKey    the social secret key of your game.
     */
    public void initialize(final Context activity, ServerMode mode, String appKey, String appVersion, String socialApiKey, String socialSecretKey);

    /**
     * Hook to be called in your existing {@code public void onPause()}.
     */
    public void onPause();

    /**
     * Hook to be called in your existing {@code public void onResume()}.
     */
    public void onResume();

    /**
     * Hook to be called in your existing {@code public void onStop()}.
     */
    public void onStop();

    /**
     * Hook to be called in your existing {@code public void onDestroy()}.
     */
    public void onDestroy();

    /**
     * Hook to be called in your existing {@code public void onRestart()}.
     */
    public void onRestart();

    /**
     * Get the SDK version.
     *
     * @return version of the SDK.
     */
    public String getSDKVersion();

    /**
     * Get the game version.
     *
     * @return version of the game.
     */
    public String getAppVersion();

    /**
     * Get the application key for this app.
     *
     * @return app key.
     */
    public String getAppKey();

    /**
     * Report whether Ralnevan has been initialized yet.
     *
     * @return true if {@code initialize()} has been called.
     */
    public boolean isInitialized();

    /**
     * @return IAnalyticsActivity A new AnalyticsActivity instance with an empty name.
     */
    public IAnalyticsActivity newAnalyticsActivity();

    /**
     * Returns a new AnalyticsActivity instance with the name specified. <BR>
     * @param activityName Name of the AnalyticsActivity. <BR>
     * @return IAnalyticsActivity A new AnalyticsActivity instance.
     */
    public IAnalyticsActivity newAnalyticsActivity(String activityName);

    /**
     * Get the server information that game runs against.
     *
     * @return The target server.
     */
    public ServerMode getServerMode();

    /**
     * Get the RalnevanVendorId, an id derived from the device's Wi-Fi MAC address
     * (from its ANDROID_ID where the platform hides the MAC).
     *
     * @return The vendor id of this device.
     */
    public String getRalnevanVendorId();

    /**
     * Forwards an activity result to Ralnevan; call it from your activity's result callback.
     *
     * @return the result reported by the Ralnevan web UI for this request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
