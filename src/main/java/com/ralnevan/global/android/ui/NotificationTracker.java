package com.ralnevan.global.android.ui;

import android.content.Intent;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;

/**
 * Reports to analytics that the app was opened from a notification.
 */
public final class NotificationTracker {

    /** Does nothing while Ralnevan is not initialized; a failed report is only logged. */
    public void track(Intent intent) {
        if (!Ralnevan.isInitialized()) {
            Logger.warn("NotificationTracker", "Ralnevan is not initialized, notification open not reported");
            return;
        }
        try {
            // The event name is fixed. Nothing is read from the intent.
            Ralnevan.__private.getEventReporter().report(new AnalyticsEvent("NOTIFICATIONOPEN"));
        } catch (IEventReporter.EventReportException e) {
            // A failed report does not reach the caller; the notification open simply goes
            // unrecorded.
            Logger.error("NotificationTracker", "Error reporting notification open: " + e);
        }
    }
}
