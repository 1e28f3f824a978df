package com.ralnevan.global.android.log;

/**
 * The log name the web view and activity code uses; it writes through
 * {@link com.ralnevan.global.android.util.Logger}.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String message) {
        com.ralnevan.global.android.util.Logger.debug(tag, message);
    }

    public static void info(String tag, String message) {
        com.ralnevan.global.android.util.Logger.info(tag, message);
    }

    public static void warn(String tag, String message) {
        com.ralnevan.global.android.util.Logger.warn(tag, message);
    }

    public static void warn(String tag, String message, Throwable tr) {
        com.ralnevan.global.android.util.Logger.warn(tag, message, tr);
    }

    public static void error(String tag, String message) {
        com.ralnevan.global.android.util.Logger.error(tag, message);
    }

    public static void error(String tag, String message, Throwable tr) {
        com.ralnevan.global.android.util.Logger.error(tag, message, tr);
    }
}
