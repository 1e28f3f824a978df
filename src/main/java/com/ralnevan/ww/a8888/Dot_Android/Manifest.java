package com.ralnevan.ww.a8888.Dot_Android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Holds the signature permission name used for cloud-to-device messaging for this package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralnevan.ww.a8888.Dot_Android.permission.C2D_MESSAGE";
    }
}
