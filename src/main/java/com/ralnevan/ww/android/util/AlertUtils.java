package com.ralnevan.ww.android.util;

import android.app.Activity;

/** The message alert of {@link AlertHelper}, shown at once for an error text. */
public class AlertUtils extends AlertHelper {

    public static void showError(Activity activity, String message) {
        create(activity, message).show();
    }
}
