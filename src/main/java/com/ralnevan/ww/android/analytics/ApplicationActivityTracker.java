/*
 * Implements ActivityTracker by writing one debug log line per pause or resume, naming the
 * application's package. The Application is kept only to read that package name.
 */
package com.ralnevan.ww.android.analytics;

import android.app.Application;

import com.ralnevan.global.android.util.Logger;

/**
 * Logs the application's pauses and resumes.
 */
public class ApplicationActivityTracker implements ActivityTracker {
    private final Application application;

    public ApplicationActivityTracker(Application application) {
        this.application = application;
    }

    @Override
    public void onPause() {
        Logger.debug("ApplicationActivityTracker", application.getPackageName() + " paused");
    }

    @Override
    public void onResume() {
        Logger.debug("ApplicationActivityTracker", application.getPackageName() + " resumed");
    }
}
