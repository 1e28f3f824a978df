package com.ralnevan.ww.android.util;

import android.app.AlertDialog;
import android.content.Context;

import com.ralnevan.global.android.RalnevanResource;

/**
 * Builds the SDK's plain message alert: the message and one OK button that closes it.
 */
public class AlertHelper {

    public static AlertDialog create(Context context, String message) {
        // Returned unshown; the caller calls show(). The OK button has a null listener and only
        // closes the alert.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(RalnevanResource.getString("ralnevan_ok"), null)
                .create();
    }
}
