package com.ralnevan.global.android.util;

import android.content.Context;

/**
 * Names the channel the app was distributed through: the package that installed it.
 */
public final class DistributionUtil {
    /**
     * The installer's package name, or "" when the installer is unknown (e.g. a side-loaded app).
     */
    public static String getDistributionName(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // Never null, so callers can compare or concatenate it without a check.
        return installer == null ? "" : installer;
    }
}
