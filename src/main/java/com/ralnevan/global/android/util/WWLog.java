package com.ralnevan.global.android.util;

/**
 * The log name the ww session code uses: {@link Logger}.
 */
public final class WWLog extends Logger {
    /**
     * Nothing is buffered: android.util.Log writes each line at once.
     */
    public static void flush() {
    }
}
