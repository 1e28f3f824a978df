/*
 * Robolectric tests of SDK start-up against the server that Host runs: boot and game events must
 * reach its analytics event list, a session is re-established only when an auth token is stored,
 * and the vendor ID follows ANDROID_ID. Each test first calls Host.initializedActivity, and
 * Host.await polls for effects on the server because they arrive asynchronously.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.ralnevan.android.analytics.internal.SystemEvent;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.SocialRoutes;

@RunWith(RobolectricTestRunner.class)
public class RalnevanInitTest {
    /**
     * True once the server holds an event whose evid field equals the given name; each call
     * rescans the whole list while holding the list's own monitor, so it can be polled repeatedly
     * by Host.await.
     */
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
        // Both the boot event, which the test never sends, and the reported one must arrive;
        // neither their order nor their count is checked.
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return received("ralnevanBoot") && received("shopOpened");
            }
        });
        // The same server path is checked for an event sent straight through the SDK's internal
        // reporter instead of RalnevanImpl.
        Ralnevan.__private.getEventReporter().report(new SystemEvent("levelUp"));
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return received("levelUp");
            }
        });
    }

    @Test
    public void sessionIsReestablishedWithTheStoredAuthTokenAndNotTriedWithoutLoginData() throws Exception {
        Host.initializedActivity();
        SocialRoutes social = SocialRoutes.of(Host.server());
        // The time-based suffix keeps the user name unique on a server that earlier tests may
        // already have filled.
        JSONObject login = social.login(social.addUser("back" + System.nanoTime(), null, "pw", 2).getString("id"), "dot");
        final List<String> results = new ArrayList<String>();
        RalnevanImpl.ReestablishSessionCallback callback = new RalnevanImpl.ReestablishSessionCallback() {
            public void onSuccess(Credentials c) {
                results.add("success " + c.getOAuthToken());
            }

            public void onFailure() {
                results.add("failure");
            }
        };
        // Request count before the two attempts, so that only requests made by them are counted
        // below.
        int sessions = Host.server().requests.size();
        // With an empty token the attempt must fail without contacting the bank: of the two calls
        // only the second may post to the session route, as the count of exactly one below checks.
        RalnevanImpl.getCredentials().setAuthToken("");
        RalnevanImpl.getInstance().tryReestablishSession(callback);
        RalnevanImpl.getCredentials().setAuthToken(login.getString("auth_token"));
        RalnevanImpl.getInstance().tryReestablishSession(callback);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return results.size() >= 2;
            }
        });
        // The callbacks are expected in call order, the failure first.
        assertEquals("failure", results.get(0));
        assertTrue(results.get(1).startsWith("success "));
        assertEquals(1, Host.server().requests.subList(sessions, Host.server().requests.size()).stream()
                .filter(r -> r.equals("POST /bank/dot/session")).count());
    }

    @Test
    public void devicesWhoseWifiHidesItsMacGetTheirOwnVendorIds() {
        Host.initializedActivity();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only ANDROID_ID changes between the two reads, so a differing result shows the vendor ID
        // is derived from it again on each call instead of kept from the first.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1");
        String first = Ralnevan.getRalnevanVendorId();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "b2");
        assertNotEquals(first, Ralnevan.getRalnevanVendorId());
    }
}
