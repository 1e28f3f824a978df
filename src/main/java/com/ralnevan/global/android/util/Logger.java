/*
 * Thin static wrappers that pass each log level straight to android.util.Log with the caller's tag
 * and message. The constructor is protected, so subclasses such as WWLog can share these methods
 * under their own name. trace() logs where it was called from, found on a fresh stack trace.
 */
package com.ralnevan.global.android.util;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log. The SDK's other log names extend it.
 */
public class Logger {
    protected Logger() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable tr) {
        Log.d(tag, message, tr);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable tr) {
        Log.i(tag, message, tr);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable tr) {
        Log.w(tag, message, tr);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }

    /**
     * Logs at error level, exactly like the three-argument error().
     */
    public static void exception(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }

    /**
     * Logs the calling method and line.
     */
    public static void trace() {
        // Frame 0 is trace() itself, where the Throwable is created, so frame 1 is the method that
        // called trace().
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        // Logged at verbose level under the caller's class name, as "method:line", e.g.
        // "onCreate:42".
        Log.v(caller.getClassName(), caller.getMethodName() + ":" + caller.getLineNumber());
    }
}
