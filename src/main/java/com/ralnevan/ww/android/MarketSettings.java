package com.ralnevan.ww.android;

import android.content.Context;
import android.net.Uri;

import com.ralnevan.global.android.RalnevanResource;

import java.util.Arrays;

/**
 * The settings of the market the app lists and opens games in, from the resources: the market's
 * URI prefix (string ralnevan_market_uri, to which a package name is appended) and the app keys it
 * carries (string-array ralnevan_market_app_keys). With no URI the settings are inactive and the
 * default market is used.
 */
public class MarketSettings {

    public interface ILoadCallback {
        void onLoaded(MarketSettings marketSettings);
    }

    /** The settings are resources, so they are loaded at once. */
    public static void load(Context context, ILoadCallback callback) {
        // The callback runs before load returns, on the caller's thread.
        callback.onLoaded(new MarketSettings());
    }

    public static boolean isActive(Context context) {
        return marketUri(context).length() > 0;
    }

    public static boolean isAppKeyAllowed(Context context, String appKey) {
        int id = RalnevanResource.getIdentifier(context, "ralnevan_market_app_keys", "array");
        // An id of 0 means there is no such array, and then no key is allowed.
        return id != 0 && Arrays.asList(context.getResources().getStringArray(id)).contains(appKey);
    }

    public static Uri getMarketUri(Context context, String packageName) {
        // The package name is appended as it is, so the URI resource has to end exactly where the
        // name begins.
        return Uri.parse(marketUri(context) + packageName);
    }

    private static String marketUri(Context context) {
        int id = RalnevanResource.getIdentifier(context, "ralnevan_market_uri", "string");
        // With no string resource this gives "", which isActive reads as inactive.
        return id == 0 ? "" : context.getString(id);
    }
}
