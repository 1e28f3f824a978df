package com.ralnevan.ww.a1257.Dot_Android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
