package com.crittercism.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the Crittercism crash reporting library (com.crittercism.app.Crittercism): nothing
 * is sent anywhere; what the app reports is kept in memory (app id, user name, metadata,
 * breadcrumbs).
 */
public class Crittercism {
    public static String appId;
    public static String username;
    public static JSONObject metadata;
    public static final List<String> breadcrumbs = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String appID, JSONObject config) {
        appId = appID;
    }

    public static void setUsername(String name) {
        username = name;
    }

    public static void setMetadata(JSONObject data) {
        metadata = data;
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
    }
}
