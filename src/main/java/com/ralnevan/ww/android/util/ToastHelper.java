package com.ralnevan.ww.android.util;

import android.content.Context;
import android.widget.Toast;

/** Short toasts from a text or a string resource id. */
public class ToastHelper {

    public static Toast makeText(Context context, CharSequence text) {
        // LENGTH_SHORT. The toast is returned unshown; the caller calls show().
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(Context context, int resId) {
        return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
    }
}
