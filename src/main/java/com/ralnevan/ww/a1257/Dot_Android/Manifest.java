/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.ralnevan.ww.a1257.Dot_Android;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name starts with this class's own package name.
         */
        public static final String C2D_MESSAGE="com.ralnevan.ww.a1257.Dot_Android.permission.C2D_MESSAGE";
    }
}
