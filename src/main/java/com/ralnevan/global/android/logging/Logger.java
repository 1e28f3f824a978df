package com.ralnevan.global.android.logging;

/**
 * A log name the SDK imports: {@link com.ralnevan.global.android.util.Logger}.
 */
public final class Logger extends com.ralnevan.global.android.util.Logger {
    public static void logException(String tag, String message, Throwable tr) {
        exception(tag, message, tr);
    }
}
