package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.analytics.internal.SystemEvent;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RalnevanInitTest {
    private static boolean received(String evid) {
        synchronized (Host.server().events) {
            for (JSONObject event : Host.server().events) {
                if (evid.equals(event.optString("evid"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void initializeReportsTheBootAndLaterEventsToTheAnalyticsServer() throws Exception {
        Host.initializedActivity();
        assertTrue(Ralnevan.isInitialized());
        assertEquals("dot", Ralnevan.getInstance().getAppKey());
        RalnevanImpl.reportAnalyticsEvent("shopOpened");
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return received("ralnevanBoot") && received("shopOpened");
            }
        });
        Ralnevan.__private.getEventReporter().report(new SystemEvent("levelUp"));
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return received("levelUp");
            }
        });
    }
}
