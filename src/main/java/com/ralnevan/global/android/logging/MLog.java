package com.ralnevan.global.android.logging;

/**
 * A log name the SDK imports: {@link com.ralnevan.global.android.util.Logger}.
 */
public final class MLog extends com.ralnevan.global.android.util.Logger {
    public static void errorWithCause(String tag, String message, Throwable cause) {
        error(tag, message, cause);
    }
}
