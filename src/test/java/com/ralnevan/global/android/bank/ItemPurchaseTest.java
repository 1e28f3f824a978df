/*
 * Robolectric tests of buying a game item through the SDK's bank flow, with game and bank routes
 * served by the local test server. Before each test a buyer logs in. Each purchase test creates a
 * transaction on the game server, hands its id to PlatformProxy.continueTransaction and drives the
 * confirm dialog that DebitTransactionActivity shows. The game callback's outcome is recorded as a
 * string in results, and balances are read straight from the server. Further tests cover the
 * need-coins web screen, network and refusal errors, the balance button's placement and
 * TransactionLock's fail-safe.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.ww.android.bank.button.WWBalanceButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.SocialRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ItemPurchaseTest {
    /**
     * Base URL of that server; both the game routes (/transaction/...) and the bank routes
     * (/bank/dot/...) are reached through it.
     */
    private static final String SERVER = "http://127.0.0.1:" + StandInServer.PORT;
    private Activity activity;
    private final List<String> results = new ArrayList<String>();

    /**
     * Runs before each test: the login's three OAuth values are copied into the SDK's credentials
     * so that bank calls are made as this user.
     */
    @Before
    public void logIn() throws Exception {
        activity = Host.initializedActivity();
        SocialRoutes social = SocialRoutes.of(Host.server());
        JSONObject login = social.login(social.addUser("buyer", "buyer@example.com", "pw", 2).getString("id"), "dot");
        RalnevanImpl.getCredentials().setOAuthToken(login.getString("oauth_token"));
        RalnevanImpl.getCredentials().setOAuthTokenSecret(login.getString("oauth_secret"));
        RalnevanImpl.getCredentials().setOAuth2Token(login.getString("oauth2_token"));
    }

    /** Records what the game's callback gets: "success <id>", "cancel" or "error <code>". */
    private class Recorder extends PlatformSuccessCallback {
        /**
         * The success without a transaction is not recorded, so results holds only the outcomes
         * the tests assert.
         */
        @Override
        public void onSuccess() {
        }

        @Override
        public void onSuccess(PlatformTransaction transaction) {
            results.add("success " + transaction.getId());
        }

        @Override
        public void onCancel() {
            results.add("cancel");
        }

        @Override
        public void onError(PlatformError error) {
            results.add("error " + error.getCode());
        }
    }

    private static JSONObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Error statuses are read from the error stream, so a 4xx or 5xx JSON body is parsed too
        // instead of getInputStream throwing.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes next() return the whole body as one token.
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** The game server's new transaction for quantity Swords at the unit price, as the game makes it. */
    private String createSwords(int price, int quantity) throws Exception {
        // The item data is URL-encoded into the query; with price 30 and quantity 2 the bank later
        // charges 60, the unit price times the quantity.
        String itemData = "{\"item\":{\"id\":\"sword\",\"name\":\"Sword\",\"price\":" + price + "},\"quantity\":" + quantity + "}";
        return get(SERVER + "/transaction/create?itemData=" + URLEncoder.encode(itemData, "UTF-8")).getString("transactionId");
    }

    private static String bankState(String transactionId) throws Exception {
        return get(SERVER + "/bank/dot/transactions/" + transactionId).getJSONObject("transaction").getString("state");
    }

    /** Starts the purchase as the game does; returns the confirm screen's activity. */
    private Activity continueTransaction(String transactionId) {
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // from the game activity's shadow and built into the screen here.
        PlatformProxy.continueTransaction(activity, transactionId, new Recorder());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(DebitTransactionActivity.class, intent).setup().get();
    }

    /** The confirm dialog, once it shows (a retry shows the progress dialog, an AlertDialog too, first). */
    private AlertDialog awaitConfirm() {
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is a subclass of AlertDialog, so it is excluded by type; the
                // confirm dialog is the showing AlertDialog that isn't one.
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String awaitResult() {
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        // Only the first outcome is returned; a test that needs a later one removes or clears the
        // earlier entries first.
        return results.get(0);
    }

    @Test
    public void confirmedPurchaseIsAuthorizedOnTheBankAndClosedByTheGame() throws Exception {
        Host.server().balances.put(Host.server().currentUserId, 100);
        String id = createSwords(30, 2);
        continueTransaction(id);
        AlertDialog confirm = awaitConfirm();
        // The message shows the total, 30 × 2 = 60, against the balance of 100.
        assertEquals("Buy Sword (x2) for 60 coins?\nYour balance: 100 coins", shadowOf(confirm).getMessage().toString());
        // A progress dialog must have been shown on the way to the confirm dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("success " + id, awaitResult());
        // 100 − 60 = 40 once the bank authorizes the debit.
        assertEquals(Integer.valueOf(40), Host.server().balances.get(Host.server().currentUserId));
        // The game server can close the transaction once the bank has authorized it.
        assertTrue(get(SERVER + "/transaction/close?transactionId=" + id).getBoolean("success"));
    }

    @Test
    public void cancelledPurchaseIsCancelledOnTheBankAndASecondOneIsRefusedMeanwhile() throws Exception {
        Host.server().balances.put(Host.server().currentUserId, 100);
        String id = createSwords(30, 2);
        continueTransaction(id);
        AlertDialog confirm = awaitConfirm();
        // A second purchase made while the first confirm dialog is open is refused at once, with
        // no wait; its error is removed so that awaitResult sees the first purchase's outcome.
        PlatformProxy.continueTransaction(activity, createSwords(1, 1), new Recorder());
        assertEquals("error " + ErrorMap.UI_ACTIVITY_ALREADY_SHOWING.getCode(), results.remove(0));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("cancel", awaitResult());
        // Cancelling reaches the bank: the transaction is canceled there and the balance stays at
        // 100.
        assertEquals("canceled", bankState(id));
        assertEquals(Integer.valueOf(100), Host.server().balances.get(Host.server().currentUserId));
    }

    @Test
    public void totalPriceAboveTheBalanceOpensTheNeedCoinScreenAndThePurchaseEndsOnceTheCoinsAreThere() throws Exception {
        // The unit price (30) is within the balance, the total (60) is not.
        Host.server().balances.put(Host.server().currentUserId, 50);
        final String id = createSwords(30, 2);
        // With 50 coins the total of 30 × 2 = 60 is too much, so instead of a confirm dialog the
        // screen starts the web screen for buying coins; the test polls for that start.
        Activity confirmScreen = continueTransaction(id);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(confirmScreen).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(confirmScreen).getNextStartedActivity();
        assertEquals(RalnevanWebViewActivity.class.getName(), intent.getComponent().getClassName());
        RalnevanWebViewConfig config = intent.getParcelableExtra("webview_config");
        assertEquals("NeedMobacoin", config.getExperienceId());
        // The cost passed to the page is the total, 60, not the unit price.
        assertEquals("60", config.getOptions().getString("ITEM_COST"));
        // While the coin screen is open, the bank's record of the transaction becomes canceled.
        Host.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "canceled".equals(bankState(id));
            }
        });

        Robolectric.buildActivity(RalnevanWebViewActivity.class, intent).setup();
        WebView page = Host.loadedWebScreen();
        // The user buys coins there; the page closes with success and the purchase is retried.
        Host.server().addCoins(Host.server().currentUserId, 50);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jsuiwindow://finish?messages=[\"0\"]");
        awaitConfirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("success " + id, awaitResult());
        // 50 + 50 = 100 coins less 60 leaves 40; the same transaction id succeeds, and after the
        // game closes it the bank shows it as closed.
        assertEquals(Integer.valueOf(40), Host.server().balances.get(Host.server().currentUserId));
        assertTrue(get(SERVER + "/transaction/close?transactionId=" + id).getBoolean("success"));
        assertEquals("closed", bankState(id));
    }

    @Test
    public void unreachableBankAndARefusedAuthorizationGiveError() throws Exception {
        String bank = Ralnevan.__private.getConfig().getBankServerUrl();
        // Binding to port 0 and closing gives a free local port with nothing listening on it, so
        // the bank URL below cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Ralnevan.__private.getConfig().setBankServerUrl("http://127.0.0.1:" + closed.getLocalPort() + "/bank");
        try {
            continueTransaction(createSwords(30, 2));
            assertEquals("error " + ErrorMap.NETWORK_UNAVAILABLE.getCode(), awaitResult());
        } finally {
            // The real bank URL is put back even if the assertion fails, since the rest of this
            // test needs it.
            Ralnevan.__private.getConfig().setBankServerUrl(bank);
        }

        // The coins are spent elsewhere while the confirm screen shows: the bank refuses (402).
        results.clear();
        Host.server().balances.put(Host.server().currentUserId, 100);
        continueTransaction(createSwords(30, 2));
        AlertDialog confirm = awaitConfirm();
        // The balance drops to 10 after the dialog has shown 100, so the authorization on confirm
        // is refused and the bank's 402 status becomes the error code.
        Host.server().balances.put(Host.server().currentUserId, 10);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("error 402", awaitResult());
    }

    @Test
    public void balanceButtonShowsTheBanksBalanceAtTheAskedFrameAndUpdatesAfterAPurchase() throws Exception {
        Host.server().balances.put(Host.server().currentUserId, 100);
        // The activity is only built, not set up; ScreenUtils is initialized from it before the
        // controller turns page frames into screen frames.
        Dot dot = Robolectric.buildActivity(Dot.class).get();
        ScreenUtils.init(dot);
        GameViewController game = new GameViewController(dot, DotBootController.getAutofitFrame());
        game.showBalanceButton(new WGFViewRect(10, 20, 80, 30));
        final WWBalanceButton button = Host.find(game.getFrameView(), WWBalanceButton.class);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                // The button fills in asynchronously with the bank's balance of 100.
                return "100".equals(button.getText().toString());
            }
        });
        // The page's 320x480 area fits the 320x446 screen below the status bar at scale 446/480,
        // 11 px from the left: the frame (10, 20, 80, 30) is (20, 18, 74, 27) on the screen.
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) button.getLayoutParams();
        // The values are rounded down: 30 × 446 / 480 = 27.875 gives the height 27, and 20 × 446 /
        // 480 = 18.58 gives the top 18.
        assertEquals("20 18 74 27", frame.leftMargin + " " + frame.topMargin + " " + frame.width + " " + frame.height);

        continueTransaction(createSwords(30, 2));
        awaitConfirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitResult();
        // The new balance, 100 − 60 = 40, shows after updateBalanceButton asks for it again.
        game.updateBalanceButton();
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return "40".equals(button.getText().toString());
            }
        });
        game.hideBalanceButton();
        // Hiding leaves the button in the layout as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void theFailSafeReleasesOnlyTheLockItWasSetFor() throws Exception {
        // lock() returns false while the lock is held, as at the end of this test.
        assertTrue(TransactionLock.lock());
        assertTrue(TransactionLock.unlock());
        Thread.sleep(5000);
        // This second lock is taken 5 seconds after the first was released; if the first lock's
        // fail-safe fires within the next 5.5 seconds it must not free it, so lock() is still
        // refused and unlock() then succeeds.
        assertTrue(TransactionLock.lock());
        Thread.sleep(5500);
        assertFalse(TransactionLock.lock());
        assertTrue(TransactionLock.unlock());
    }
}
