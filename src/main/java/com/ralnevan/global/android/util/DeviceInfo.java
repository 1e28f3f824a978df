package com.ralnevan.global.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Device fields sent with session requests, and the screen size class.
 */
public final class DeviceInfo {
    /**
     * "aid:" followed by the secure Android id.
     */
    public static String getDeviceId(Context context) {
        return "aid:" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOsVersion() {
        return Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * True for large and xlarge screens.
     */
    public static boolean isLargeScreen(Context context) {
        // The size constants rise with the size class, so this also counts xlarge screens.
        return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeScreen(Context context) {
        return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private static int screenSize(Context context) {
        // The size class sits in the low bits of screenLayout. The mask drops the other layout
        // flags, so the result compares directly with the SCREENLAYOUT_SIZE constants.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
