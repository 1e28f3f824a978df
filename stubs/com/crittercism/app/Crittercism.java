package com.crittercism.app;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the Crittercism crash reporting library (com.crittercism.app.Crittercism): nothing
 * is sent anywhere.
 */
public class Crittercism {
    public static void init(Context context, String appID, JSONObject config) {
    }

    public static void setUsername(String name) {
    }

    public static void setMetadata(JSONObject data) {
    }

    public static void leaveBreadcrumb(String breadcrumb) {
    }
}
