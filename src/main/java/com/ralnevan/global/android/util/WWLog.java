package com.ralnevan.global.android.util;

/**
 * The log name the ww session code uses; it writes through {@link Logger}.
 */
public final class WWLog {
    private WWLog() {
    }

    public static void info(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void warn(String tag, String message) {
        Logger.warn(tag, message);
    }

    public static void error(String tag, String message, Throwable tr) {
        Logger.error(tag, message, tr);
    }

    /**
     * Nothing is buffered: android.util.Log writes each line at once.
     */
    public static void flush() {
    }
}
