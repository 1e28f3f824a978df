package jp.obtarel.dot;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play Games' BaseGameActivity (BaseGameUtils, in the game's variant kept in
 * its own package: a bridge object rather than a started activity, with one GameHelper for the
 * process, started and stopped through onStartBridge/onStopBridge). Sign-in goes to the GameHelper
 * stand-in, which reports to this object's onSignInSucceeded/onSignInFailed.
 */
public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {

    private static GameHelper mHelper;

    private static GameHelper getGameHelper(Activity activity) {
        if (mHelper == null) {
            mHelper = new GameHelper(activity);
        }
        return mHelper;
    }

    public static void onStartBridge(Activity activity) {
        getGameHelper(activity).onStart(activity);
    }

    public static void onStopBridge() {
        if (mHelper != null) {
            mHelper.onStop();
        }
    }

    public GoogleApiClient getApiClient() {
        return mHelper != null ? mHelper.getApiClient() : new GoogleApiClient();
    }

    public boolean isSignedIn() {
        return mHelper != null && mHelper.isSignedIn();
    }

    public void beginUserInitiatedSignIn(Activity activity) {
        GameHelper helper = getGameHelper(activity);
        helper.setListener(this);
        helper.beginUserInitiatedSignIn();
    }

    public void signOut() {
        if (mHelper != null) {
            mHelper.signOut();
        }
    }

    public GameHelper.SignInFailureReason getSignInError() {
        return mHelper != null ? mHelper.getSignInError() : null;
    }
}
