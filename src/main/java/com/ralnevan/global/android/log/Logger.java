package com.ralnevan.global.android.log;

/**
 * The log name the web view and activity code uses: {@link com.ralnevan.global.android.util.Logger}.
 */
public final class Logger extends com.ralnevan.global.android.util.Logger {
}
