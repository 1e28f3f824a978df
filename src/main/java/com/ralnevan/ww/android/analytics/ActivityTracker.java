package com.ralnevan.ww.android.analytics;

/**
 * Told when the app's activity pauses and resumes.
 */
public interface ActivityTracker {
    /**
     * ApplicationActivityTracker implements both calls by logging them.
     */
    void onPause();

    void onResume();
}
