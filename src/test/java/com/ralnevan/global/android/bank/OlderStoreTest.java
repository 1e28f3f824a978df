/*
 * Drives the SDK's older coin store flow end to end: the bank screen lists coin packs, the store
 * service answers purchases with broadcasts, and the app credits the coins on the bank server.
 * Receipts that were not credited are kept in a shared preference file that
 * RetryTransactionService works through. The tests check that only a paid purchase is credited,
 * that a failed credit leaves the pack list open, and that the retry service credits a stored
 * receipt and drops a forged one. All asynchronous work is awaited through runUntil, which
 * delivers broadcasts and runs started services on each poll.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.bank.ui.USBankActivity;
import com.ralnevan.ww.android.network.util.Credentials;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.SocialRoutes;

/**
 * The older store flow against the store stand-in (unpaid unless the test sets a purchase)
 * and the bank stand-in. Robolectric neither delivers broadcasts to manifest receivers nor runs
 * started services, so the test does both as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MarketBillingService store;
    private Activity host;
    private String me;
    /**
     * Index of the next broadcast in the application's broadcast list that runUntil has not yet
     * delivered.
     */
    private int delivered;
    /**
     * Start id given to the last service run; each start command gets the next number.
     */
    private int started;
    /** The retry service started last. */
    private Service retry;

    @Before
    public void logInAndInstallStore() throws Exception {
        host = Host.initializedActivity();
        SocialRoutes social = SocialRoutes.of(Host.server());
        me = social.addUser("gus" + System.nanoTime(), null, "pw", 2).getString("id");
        JSONObject login = social.login(me, "dot");
        Credentials credentials = Ralnevan.__private.getSession().getCredentials();
        credentials.setOAuthToken(login.getString("oauth_token"));
        credentials.setOAuthTokenSecret(login.getString("oauth_secret"));
        // The session gets both the tokens and the user parsed from the login answer, so the SDK
        // acts as this user.
        Ralnevan.__private.getSession().update(credentials, MBUUser.fromJson(login.getJSONObject("user")), null);
        store = Robolectric.setupService(MarketBillingService.class);
        // Binding to the vending component now returns the store service's binder, so the SDK's
        // billing calls reach that service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", MarketBillingService.class.getName()), store.onBind(null));
        // Broadcasts sent during setup are skipped, so runUntil delivers only those sent during
        // the test.
        delivered = shadowOf(app).getBroadcastIntents().size();
    }

    /**
     * Delivers the broadcasts to the receivers the manifest names for them and runs the started
     * services, as the system does, until the condition holds.
     */
    private void runUntil(final Callable<Boolean> condition) {
        Host.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
                // The list is read again on every poll and the index only moves forward, so each
                // broadcast reaches its receivers once.
                while (delivered < broadcasts.size()) {
                    Intent broadcast = broadcasts.get(delivered++);
                    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
                        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, broadcast);
                    }
                }
                // Every pending start is taken off the queue; an intent that resolves to no
                // service is dropped without being run.
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
                    ResolveInfo target = app.getPackageManager().resolveService(service, 0);
                    if (target != null) {
                        // Each service is created and given one start command whose start id is
                        // one higher than the last.
                        Service run = Robolectric.buildService(Class.forName(target.serviceInfo.name).asSubclass(Service.class), service)
                                .create().startCommand(0, ++started).get();
                        // Services run before the condition is checked, so a condition on retry
                        // sees the service that was just started.
                        retry = run instanceof RetryTransactionService ? run : retry;
                    }
                }
                return condition.call();
            }
        });
    }

    private Callable<Boolean> balance(final int coins) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Equality with the server's map entry is false while the user has no balance
                // entry yet.
                return Integer.valueOf(coins).equals(Host.server().balances.get(me));
            }
        };
    }

    /** Taps the first coin pack (100 coins) of the shown pack list and confirms. */
    private void buyFirstPack(final AlertDialog packs) {
        shadowOf(packs).clickOnItem(0);
        // Picking a pack opens a confirm dialog, which is then the latest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the bank screen, whose result goes to result[0]; its packs show once loaded. */
    private USBankActivity openBank(final String[] result) {
        USBankActivity.show(host, null, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
            public void onDismiss() {
                result[0] = "dismiss";
            }

            public void onError(Error error) {
                result[0] = "error";
            }
        });
        // The bank screen is built from the intent that show() started from the host activity.
        return Robolectric.buildActivity(USBankActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void bankScreenCreditsOnlyAPaidPurchase() throws Exception {
        final String[] result = new String[1];
        USBankActivity bank = openBank(result);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        final AlertDialog packs = ShadowAlertDialog.getLatestAlertDialog();
        buyFirstPack(packs);
        // the store answers cancelled: no credit, the packs again
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A different dialog with a list is the pack list shown again.
                return ShadowAlertDialog.getLatestAlertDialog() != packs && ShadowAlertDialog.getLatestAlertDialog().getListView() != null;
            }
        });
        // The cancelled purchase left no balance entry at all for the user.
        assertNull(Host.server().balances.get(me));

        // From here on the store reports the coins_100 purchase as paid.
        MarketBillingService.setPurchase("coins_100");
        buyFirstPack(ShadowAlertDialog.getLatestAlertDialog());
        runUntil(balance(100));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return bank.isFinishing();
            }
        });
        // A paid and credited purchase calls neither onDismiss nor onError and leaves no receipt
        // in the orphan file.
        assertNull(result[0]);
        assertTrue(app.getSharedPreferences("RalnevanWWNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void aPaidPackTheBankFailsToCreditShowsThePacksAgainAndLeavingEndsTheScreen() throws Exception {
        final String[] result = new String[1];
        USBankActivity bank = openBank(result);
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog packs = ShadowAlertDialog.getLatestAlertDialog();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String social = Ralnevan.__private.getConfig().getSocialServerUrl();
        // With the social server URL pointed at a closed port, crediting the paid pack fails.
        Ralnevan.__private.getConfig().setSocialServerUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
        MarketBillingService.setPurchase("coins_100");
        buyFirstPack(packs);
        try {
            runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != packs && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        } finally {
            // The URL is restored right after the pack list returns, before the dialog is
            // cancelled.
            Ralnevan.__private.getConfig().setSocialServerUrl(social);
        }
        assertNull(Host.server().balances.get(me));
        // Cancelling the pack list ends the screen, and the host is told through onDismiss.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        runUntil(() -> bank.isFinishing());
        assertEquals("dismiss", result[0]);
    }

    @Test
    public void retryCreditsAStoredReceiptAndRefusesAForgedOne() throws Exception {
        // a purchase the store signed but the app never got to credit
        MarketBillingService.setPurchase("coins_550");
        // The test calls the store through its AIDL interface directly, so the receipt it produces
        // is read by the test itself.
        IMarketBillingService billing = IMarketBillingService.Stub.asInterface(store.onBind(null));
        Bundle request = new Bundle();
        request.putString("PACKAGE_NAME", app.getPackageName());
        request.putString("BILLING_REQUEST", "REQUEST_PURCHASE");
        request.putString("ITEM_ID", "coins_550");
        request.putString("DEVELOPER_PAYLOAD", "{\"s\":\"visit\",\"i\":{\"k\":\"coins_550\",\"p\":\"$4.99\",\"v\":\"550\",\"c\":\"coins\"}}");
        billing.sendBillingRequest(request);
        request.putString("BILLING_REQUEST", "GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", 1);
        billing.sendBillingRequest(request);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The signed receipt is the second to last broadcast after the two requests.
        Intent receipt = broadcasts.get(broadcasts.size() - 2);
        String data = receipt.getStringExtra("inapp_signed_data");
        String signature = receipt.getStringExtra("inapp_signature");
        // Skipping these broadcasts keeps runUntil from handing the receipt to the app's
        // receivers.
        delivered = broadcasts.size();

        final SharedPreferences orphans = app.getSharedPreferences("RalnevanWWNativeSdkOrphanedData", Context.MODE_PRIVATE);
        // logged out, the retry has nothing to do and stops
        Credentials credentials = Ralnevan.__private.getSession().getCredentials();
        String token = credentials.getOAuthToken();
        // With an empty OAuth token the retry service stops itself without crediting anything; the
        // token is put back afterwards.
        credentials.setOAuthToken("");
        app.startService(new Intent(app, RetryTransactionService.class));
        runUntil(() -> shadowOf(retry).isStoppedBySelf());
        credentials.setOAuthToken(token);
        // The forged entry swaps the item id in the signed data but keeps the original signature.
        // It is stored first, then the genuine one, each as data mapped to signature and each with
        // its own service start.
        for (String stored : new String[] {data.replace("coins_550", "coins_1200"), data}) {
            orphans.edit().putString(stored, signature).commit();
            app.startService(new Intent(app, RetryTransactionService.class));
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    // Each round waits until the entry has been removed and the service has
                    // stopped itself.
                    return orphans.getAll().isEmpty() && shadowOf(retry).isStoppedBySelf();
                }
            });
        }
        // 550, not 550 + 1200: the forged entry was removed without being credited.
        assertEquals(Integer.valueOf(550), Host.server().balances.get(me));

        // the bank's delayed message, a service the manifest declares
        app.startService(new Intent(app, RalnevanBankMessagingService.class));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("Your purchase is being processed.", ShadowToast.getTextOfLatestToast());
    }
}
