/*
 * Reads and writes one on-device flag saying whether the user wants remote notifications. The flag
 * lives in the app's private SharedPreferences file and reads as enabled until it is first
 * written. Both calls answer synchronously through their callback. Both first require Ralnevan to
 * be initialized, because prefs() reaches the SDK's context.
 */
package com.ralnevan.global.android.social.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * Whether the user wants remote notifications, kept on the device (enabled until set otherwise).
 */
@PublicAPI
public class RemoteNotification {
    private static final String PREFS = "ralnevan_remote_notification";
    private static final String KEY_ENABLED = "enabled";

    @PublicAPI
    public interface IGetRemoteNotificationsEnabledCallback {
        void onComplete(SimpleAPIStatus status, Error error, boolean enabled);
    }

    @PublicAPI
    public interface ISetRemoteNotificationsEnabledCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public static void getRemoteNotificationsEnabled(IGetRemoteNotificationsEnabledCallback callback) {
        // Checked before prefs() is touched. When Ralnevan is uninitialized the callback gets
        // RALNEVAN_NOT_INITIALIZED with false, which is not a stored value.
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), false);
            return;
        }
        // A flag that was never written reads as true, so a fresh install reports enabled.
        callback.onComplete(SimpleAPIStatus.success, null, prefs().getBoolean(KEY_ENABLED, true));
    }

    public static void setRemoteNotificationsEnabled(boolean enabled, ISetRemoteNotificationsEnabledCallback callback) {
        if (!Ralnevan.isInitialized()) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        // commit writes synchronously, so the write has finished before success is reported on the
        // next line.
        prefs().edit().putBoolean(KEY_ENABLED, enabled).commit();
        callback.onComplete(SimpleAPIStatus.success, null);
    }

    private static SharedPreferences prefs() {
        return Ralnevan.__private.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
