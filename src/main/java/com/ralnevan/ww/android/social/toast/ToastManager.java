/*
 * Keeps one process-wide holder, set by create and fetched by getInstance, that remembers the
 * toast it last showed so that the next show or a hide can cancel it.
 */
package com.ralnevan.ww.android.social.toast;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.social.common.Service;

/**
 * Shows the SDK's one toast message at a time; used on the UI thread.
 */
@PrivateAPI
public class ToastManager {
    /**
     * Null until create runs; each create replaces the holder, and the new one holds no toast yet.
     */
    private static ToastManager instance;

    private Toast toast;

    public static boolean isCreated() {
        return instance != null;
    }

    public static void create(Activity activity) {
        instance = new ToastManager();
    }

    public static ToastManager getInstance() {
        return instance;
    }

    /** Replaces the message showing, if any. */
    public void show(Activity activity, Service.Gravity gravity, String message) {
        hide();
        toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        // TOP gives top-centred, BOTTOM gives bottom-centred, and any other value, null included,
        // gives centred.
        toast.setGravity(gravity == Service.Gravity.TOP ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                : gravity == Service.Gravity.BOTTOM ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void hide() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
