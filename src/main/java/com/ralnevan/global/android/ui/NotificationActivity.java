/*
 * Trampoline activity: it builds the app's own launch intent and copies the incoming extras onto
 * it. It then records the intent with NotificationTracker, starts it and finishes itself.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First launch and later deliveries share one path through onNewIntent.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            super.onNewIntent(intent);
            Intent startIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // SINGLE_TOP makes a launch activity already on top receive onNewIntent instead of a
            // new copy.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The extras of the incoming intent go onto the launch intent, so the app sees the
            // notification's data.
            startIntent.putExtras(intent);

            // Initializes Ralnevan if needed so that tracking can run; if initialization fails, the
            // launch still proceeds.
            if(!Ralnevan.isInitialized()) {
                try {
                    Ralnevan.__private.initialize(getApplicationContext());
                } catch (Exception e) {
                    Logger.error("NotificationActivity", "Could not initialize Ralnevan. Therefore an analytics event could not be fired.");
                }
            }
            new NotificationTracker().track(startIntent);

            startActivity(startIntent);
            // Finishing right away keeps this activity out of the back stack.
            finish();
        } else {
            Logger.error("NotificationActivity", "Received empty intent");
        }
    }

}
