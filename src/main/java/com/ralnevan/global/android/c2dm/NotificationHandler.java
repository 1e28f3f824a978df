package com.ralnevan.global.android.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * Handles a push message that C2DMBaseReceiver received.
 */
public interface NotificationHandler {
    /**
     * receivedTime is passed in separately from the intent.
     */
    void handleNotification(Context context, Intent intent, long receivedTime);
}
