package jp.obtarel.platform;

import android.app.Activity;

import com.ralnevan.android.ads.TrackingReceiver;

/**
 * Forwards each activity lifecycle step to the ads TrackingReceiver. Every forward is
 * unconditional, unlike PlatformProxy, which checks that Ralnevan is initialized first. Each should
 * be called from the matching Activity method.
 */
public class PlatformTrackingReceiver {
    public static void onCreate(Activity activity) {
        TrackingReceiver.onCreate(activity);
    }

    public static void onStart(Activity activity) {
        TrackingReceiver.onStart(activity);
    }

    public static void onRestart(Activity activity) {
        TrackingReceiver.onRestart(activity);
    }

    public static void onResume(Activity activity) {
        TrackingReceiver.onResume(activity);
    }

    public static void onPause(Activity activity) {
        TrackingReceiver.onPause(activity);
    }

    public static void onStop(Activity activity) {
        TrackingReceiver.onStop(activity);
    }

    public static void onDestroy(Activity activity) {
        TrackingReceiver.onDestroy(activity);
    }
}
