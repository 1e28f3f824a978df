/*
 * Handles C2DM broadcasts: registration intents either log an error or store the registration id
 * in private shared preferences, while message intents are passed, with their arrival time, to one
 * static notification handler shared by all receivers. The constructor installs a
 * NotificationEmitter only when no handler is set yet, so a handler given earlier through
 * __private.setHandler survives construction, and a later setHandler call replaces it for every
 * receiver. getRegistrationId reads the stored id back and returns an empty string until a
 * registration has succeeded.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.Logger;

@PublicAPI
public class C2DMBaseReceiver extends BroadcastReceiver {
    private static NotificationHandler handler = null;

    public C2DMBaseReceiver() {
        if (handler == null) {
            handler = new NotificationEmitter();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Taken before logging so the handler's time budget counts from arrival.
        long receivedTime = System.currentTimeMillis();

        Logger.verbose("C2DMBaseReceiver", "Received intent: " + intent.toString() + " (Extra's: " + intent.getExtras().size() + ")");
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            String registration = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");

            // An error wins over an unregistered report, and neither case writes the preferences,
            // so any id stored earlier stays.
            if (error != null) {
                Logger.error("C2DMBaseReceiver", "Error on registration: " + error);
            } else if (unregistered != null) {
                Logger.error("C2DMBaseReceiver", "Error, unregistered: " + unregistered);
            } else {
                Logger.debug("C2DMBaseReceiver", "Received registration id");

                // Same preferences file and key that getRegistrationId reads; commit writes
                // synchronously before the method goes on.
                SharedPreferences.Editor editor = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit();
                editor.putString("registration_id", registration);
                editor.commit();

                Logger.debug("C2DMBaseReceiver", "C2DM Registration key set");
            }
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handler.handleNotification(context, intent, receivedTime);
        }

        // A result only has meaning for an ordered broadcast, so RESULT_OK is reported to the
        // sender only in that case.
        if (this.isOrderedBroadcast()) {
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    @PrivateAPI
    public static class __private{
        public static void setHandler(NotificationHandler myHandeler) {
            C2DMBaseReceiver.handler = myHandeler;
        }

        public static String getRegistrationId(final Context context) {
            return context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).getString("registration_id", "");
        }
    }
}
