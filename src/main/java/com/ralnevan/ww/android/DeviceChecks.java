/*
 * Tells whether Build.MANUFACTURER reports the device maker as Samsung, ignoring case.
 */
package com.ralnevan.ww.android;

import android.content.Context;
import android.os.Build;

public final class DeviceChecks {
    public static boolean isSamsungDevice(Context context) {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
