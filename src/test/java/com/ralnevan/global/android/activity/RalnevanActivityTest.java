/*
 * Robolectric tests of RalnevanActivity's life cycle. It must rebuild the SDK's configuration from
 * its saved instance state after the process dies, and restart the game when that state can't be
 * read. With no network it must report a NETWORK_UNAVAILABLE error by local broadcast, show a
 * message and finish.
 */
package com.ralnevan.global.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.Dot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RalnevanActivityTest {
    @Test
    public void activityRestoredAfterProcessDeathReinitializesTheSdk() throws Exception {
        Host.initializedActivity();
        ActivityController<RalnevanActivity> screen = Robolectric.buildActivity(RalnevanActivity.class).setup();
        Bundle saved = new Bundle();
        screen.saveInstanceState(saved);
        // The app key is saved in a form that does not contain it in plain text, yet the restore
        // below must still recover "dot" from it.
        assertFalse(saved.getString("appKey").contains("dot"));

        // The process dies: the SDK's state is gone.
        Field appConfig = RalnevanImpl.class.getDeclaredField("appConfig");
        // Clearing the private appConfig field by reflection is how the test empties the SDK's
        // state, and that alone makes isInitialized false.
        appConfig.setAccessible(true);
        appConfig.set(RalnevanImpl.getInstance(), null);
        assertFalse(Ralnevan.isInitialized());

        // Recreating the activity from the bundle alone must bring back both the app key and the
        // consumer secret.
        Robolectric.buildActivity(RalnevanActivity.class).setup(saved);
        assertTrue(Ralnevan.isInitialized());
        assertEquals("dot", Ralnevan.getInstance().getAppKey());
        assertEquals("consumer-secret", Ralnevan.__private.getConsumerCredentials().getConsumerSecret());

        // A saved value that no longer decrypts restarts the app.
        appConfig.set(RalnevanImpl.getInstance(), null);
        // Overwriting one saved value is enough: instead of initializing, the activity starts the
        // game's Dot activity.
        saved.putString("serverMode", "ZZ");
        RalnevanActivity broken = Robolectric.buildActivity(RalnevanActivity.class).setup(saved).get();
        assertEquals(Dot.class.getName(), shadowOf(broken).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheActivityReportsTheErrorAndCloses() {
        Host.initializedActivity();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final List<Intent> results = new ArrayList<Intent>();
        // The receiver is registered before the activity is built because the result is broadcast
        // during setup; the action is the activity's class name plus ".Result".
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(RalnevanActivity.class.getName() + ".Result"));

        RalnevanActivity screen = Robolectric.buildActivity(RalnevanActivity.class).setup().get();
        // All of this holds right after setup, with no wait: the activity is finishing, exactly
        // one result was sent, and its error carries the network code.
        assertTrue(screen.isFinishing());
        assertEquals(1, results.size());
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), ((Error) results.get(0).getParcelableExtra("error")).getCode());
        assertEquals(RalnevanResource.getString("ralnevan_no_network_message"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
