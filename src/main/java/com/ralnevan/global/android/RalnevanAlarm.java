package com.ralnevan.global.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.bank.RalnevanBankMessagingService;

/**
 * The delayed bank message: an alarm that starts RalnevanBankMessagingService (which tells the user
 * the purchase is being processed). cancelAlarm cancels it.
 */
public class RalnevanAlarm {

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel() only removes alarms whose PendingIntent matches this one: the same service
        // intent and request code 0.
        alarmManager.cancel(PendingIntent.getService(context, 0, new Intent(context, RalnevanBankMessagingService.class), 0));
    }
}
