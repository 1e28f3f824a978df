package com.ralnevan.global.android.logging;

/**
 * The log name the init and push notification code uses; it writes through
 * {@link com.ralnevan.global.android.util.Logger}.
 */
public final class MLog {
    private MLog() {
    }

    public static void verbose(String tag, String message) {
        com.ralnevan.global.android.util.Logger.verbose(tag, message);
    }

    public static void debug(String tag, String message) {
        com.ralnevan.global.android.util.Logger.debug(tag, message);
    }

    public static void info(String tag, String message) {
        com.ralnevan.global.android.util.Logger.info(tag, message);
    }

    public static void info(String tag, String message, Throwable tr) {
        com.ralnevan.global.android.util.Logger.info(tag, message, tr);
    }

    public static void error(String tag, String message) {
        com.ralnevan.global.android.util.Logger.error(tag, message);
    }

    public static void errorWithCause(String tag, String message, Throwable cause) {
        com.ralnevan.global.android.util.Logger.error(tag, message, cause);
    }
}
