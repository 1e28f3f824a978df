package com.ralnevan.android.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad tracking library's lifecycle hooks (com.ralnevan.android.ads.TrackingReceiver):
 * nothing is tracked or sent; each lifecycle step it is given is kept in memory in order, as
 * "onPause Dot" (the step and the activity's class name).
 */
public class TrackingReceiver {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String step, Activity activity) {
        events.add(step + " " + activity.getClass().getSimpleName());
    }

    public static void onCreate(Activity activity) {
        record("onCreate", activity);
    }

    public static void onStart(Activity activity) {
        record("onStart", activity);
    }

    public static void onRestart(Activity activity) {
        record("onRestart", activity);
    }

    public static void onResume(Activity activity) {
        record("onResume", activity);
    }

    public static void onPause(Activity activity) {
        record("onPause", activity);
    }

    public static void onStop(Activity activity) {
        record("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        record("onDestroy", activity);
    }
}
