/*
 * Checks whether the Samsung Apps store is installed by asking the package manager for its
 * package.
 */
package com.ralnevan.ww.android;

import android.content.Context;
import android.content.pm.PackageManager;

public final class SamsungAppsUtil {
    private static final String SAMSUNG_APPS_PACKAGE = "com.sec.android.app.samsungapps";

    /** True when the Samsung Apps store is installed. */
    public static boolean hasSamsungApps(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the return means it is present.
            context.getPackageManager().getPackageInfo(SAMSUNG_APPS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
