package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ralnevan.global.android.bank.DebitTransactionActivity;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

/** The game page's functions that the platform answers: login, users, screens, the bank. */
@RunWith(RobolectricTestRunner.class)
public class PlatformFunctionsTest {
    private static final String GAME_SERVER = "http://127.0.0.1:18090/";
    /**
     * One sword at price 30, quantity 1: a confirmed buy from a balance of 100 leaves 70.
     */
    private static final String SWORD = "{\"item\":{\"id\":\"sword\",\"name\":\"Sword\",\"price\":30},\"quantity\":1}";
    private ActivityController<Dot> launched;
    private Dot dot;

    @After
    public void close() {
        // Screens are closed before the activity is torn down; launched stays null when a test
        // fails before launching, hence the check below.
        GameHost.closeScreens();
        if (launched != null) {
            launched.pause().stop().destroy();
        }
    }

    /** Dot launched, and its page's login done: returns the user's id. */
    private String launchAndLogInFromThePage() throws Exception {
        launched = GameHost.launch();
        dot = launched.get();
        // The login call carries callback 1 and a path; after GameHost.login the page is expected
        // to load that path on the game server.
        GameHost.send(dot, "nativefn:ralnevanLogin{\"path\":\"start?from=login\",\"callback\":\"1\"}");
        String userId = GameHost.login();
        GameHost.await(() -> GameHost.loaded(dot).equals(GAME_SERVER + "start?from=login"));
        return userId;
    }

    /** The platform screen the page opened: its URL; the page closes it with the status. */
    private String screenClosedWith(String status) {
        WebView page = GameHost.screenPage();
        String url = page.getUrl();
        // The close URL carries the status the page reports; the screen's URL is read before
        // closing so callers can check which screen opened.
        GameHost.screenCalls(page, url, "ngcore://closeWebView/9?status=" + status);
        return url;
    }

    @Test
    public void userFunctionsLogInAndAnswerFromThePlatform() throws Exception {
        String userId = launchAndLogInFromThePage();
        assertEquals("callCallback(2, {success:true, id:\"" + userId + "\", nickname:\"player" + userId + "\", grade:2});",
                GameHost.answer(dot, "nativefn:peopleGetCurrentUser{\"callback\":\"2\"}"));

        // The page is blanked before calls whose answer arrives later through awaitAnswer; calls
        // answered at once use answer instead.
        GameHost.webView(dot).loadUrl("about:blank");
        GameHost.send(dot, "nativefn:executeUserUpgrade{\"callback\":\"3\"}");
        assertTrue(screenClosedWith("success").contains("/userUpgrade/"));
        assertEquals("callCallback(3, {success:true});", GameHost.awaitAnswer(dot));

        GameHost.send(dot, "nativefn:ralnevanProfile{}");
        // The profile screen runs under RalnevanWebManager, so the test waits for it before
        // looking up the screen's page.
        GameHost.await(() -> RalnevanWebManager.isRunning());
        assertTrue(screenClosedWith("dismiss").contains("userId=" + userId));
        GameHost.send(dot, "nativefn:showCommunity{}");
        assertTrue(screenClosedWith("dismiss").contains("/community/"));
        GameHost.send(dot, "nativefn:easylogin{\"path\":\"start?from=easylogin\"}");
        // easylogin has no callback: its answer is a game-server load of the given path.
        assertEquals(GAME_SERVER + "start?from=easylogin", GameHost.loaded(dot));
    }

    @Test
    public void itemPurchaseGoesThroughTheBankAndAnswersThePage() throws Exception {
        String userId = launchAndLogInFromThePage();
        Host.server().addCoins(userId, 100);
        // Position and size travel as strings, and top may be fractional (20.5).
        GameHost.send(dot, "nativefn:showBalanceButton{\"left\":\"10\",\"top\":\"20.5\",\"width\":\"100\",\"height\":\"30\"}");
        GameHost.await(() -> Host.find(dot.getGameViewController().getFrameView(), BalanceButton.class) != null);
        final BalanceButton balance = Host.find(dot.getGameViewController().getFrameView(), BalanceButton.class);
        // The button's text shows the server balance, so it reads 100 once the coins added above
        // reach it.
        GameHost.await(() -> "100".contentEquals(balance.getText()));

        GameHost.webView(dot).loadUrl("about:blank");
        GameHost.send(dot, "nativefn:purchaseItem{\"callback\":\"4\",\"create_transaction_path\":\"transaction/create\","
                + "\"close_transaction_path\":\"transaction/close\",\"billing_params\":\"" + URLEncoder.encode(SWORD, "UTF-8") + "\"}");
        confirmOnTheBanksScreen(DialogInterface.BUTTON_POSITIVE);
        String answer = GameHost.awaitAnswer(dot);
        // Only the start of the result string is fixed here; the rest follows the transaction.
        assertTrue(answer, answer.startsWith("callCallback(4, {\"err\":null, \"resultString\":\"{\\\"success\\\":true,"));
        // 100 coins minus the sword's 30 leaves 70 on the server.
        assertEquals(Integer.valueOf(70), Host.server().balances.get(userId));
        GameHost.await(() -> "70".contentEquals(balance.getText()));

        GameHost.webView(dot).loadUrl("about:blank");
        // The same purchase in sphybrid form: parameters sit in the fragment, URL-encoded, with
        // cbid 5 as the callback.
        GameHost.send(dot, "sphybrid:///purchase_item#create_transaction_path=transaction%2Fcreate&close_transaction_path=transaction%2Fclose"
                + "&billing_params=" + URLEncoder.encode(SWORD, "UTF-8") + "&cbid=5");
        confirmOnTheBanksScreen(DialogInterface.BUTTON_NEGATIVE);
        // Tapping the negative button answers through purchaseCallback.dispatchCompleteEvent with
        // code 10003, and the balance stays 70.
        assertTrue(GameHost.awaitAnswer(dot).endsWith(".purchaseCallback.dispatchCompleteEvent(5,10003,'purchasing canceled','');"));
        assertEquals(Integer.valueOf(70), Host.server().balances.get(userId));
        GameHost.send(dot, "nativefn:hideBalanceButton{}");
        assertEquals(View.INVISIBLE, balance.getVisibility());
        GameHost.send(dot, "sphybrid:///show_balance_button#left=0&top=0.5&width=50.25&height=20");
        assertEquals(View.VISIBLE, balance.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the purchase is answered at once with errorCode 10002; the saved
        // network is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("callCallback(6, {\"err\":{\"errorCode\":10002}, \"resultString\":\"\"});", GameHost.answer(dot,
                "nativefn:purchaseItem{\"callback\":\"6\",\"billing_params\":\"" + URLEncoder.encode(SWORD, "UTF-8") + "\"}"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** The bank's screen that Dot started shows the transaction; the user taps the button. */
    private void confirmOnTheBanksScreen(int button) {
        GameHost.await(() -> shadowOf(dot).peekNextStartedActivity() != null);
        Intent screen = shadowOf(dot).getNextStartedActivity();
        assertEquals(DebitTransactionActivity.class.getName(), screen.getComponent().getClassName());
        // Counting the dialogs first lets the wait accept only an alert shown after the bank
        // screen starts, not an earlier one.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(DebitTransactionActivity.class, screen).setup();
        GameHost.await(() -> GameHost.alert() != null && ShadowDialog.getShownDialogs().indexOf(GameHost.alert()) >= shown);
        AlertDialog confirm = GameHost.alert();
        assertNotNull(confirm.getButton(button));
        confirm.getButton(button).performClick();
        // Idling the main looper runs the click's work before the caller waits for the page's
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
