/*
 * Connects a Dot activity to Google Play Games sign-in, achievements and leaderboards. It extends
 * BaseGameActivity and relies on its helper methods for sign-in state and the API client. The
 * static start and stop methods forward to bridge lifecycle calls. signIn stores a listener that
 * the sign-in callbacks later report to. Every achievement and leaderboard action is silently
 * skipped unless the user is signed in.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.games.Games;

import jp.obtarel.platform.PlatformSuccessCallback;

public class GPGSDKBridge extends BaseGameActivity {

    // Request codes we use when invoking an external activity
    final int RC_RESOLVE = 5000;
    /**
     * Request code used for the achievement and leaderboard screens, so their results come back
     * under it.
     */
    final int RC_UNUSED = 5001;

    /**
     * Static so the sign-in callbacks can reach the listener stored by signIn; each call to signIn
     * replaces it.
     */
    private static PlatformSuccessCallback signInListener = null;
    /**
     * Set to true on sign-in success; nothing in this class sets it back to false, not even
     * signOutFromGPG.
     */
    static boolean isGooglePlayServicesConnected = false;


    public GPGSDKBridge() {
    }

    //初期化
    static public void initialize(Dot appController) {

    }

    static public void onStartGPG(Activity appController) {

        onStartBridge(appController);
    }

    static public void onStopGPG() {

        onStopBridge();
    }

    public void signIn(final Dot appController, PlatformSuccessCallback listener) {
        // Stored before sign-in begins so the callback that follows finds the listener.
        signInListener = listener;
        this.beginUserInitiatedSignIn(appController);
    }

    public void signOutFromGPG() {
        this.signOut();
    }

    public boolean isConnected() {
        return this.isSignedIn();
    }

    public void openAchievementUI(final Dot appController) {

        if (this.isSignedIn()) {
            appController.startActivityForResult(Games.Achievements.getAchievementsIntent(this.getApiClient()), RC_UNUSED);
        }
    }

    public void unlockAchievement(final Dot appController, String achievementId) {

        if (this.isSignedIn()) {
            Games.Achievements.unlock(this.getApiClient(), achievementId);
        }
    }

    public void incrementAchievement(final Dot appController, String achievementId, int step) {

        if (this.isSignedIn()) {
            Games.Achievements.increment(this.getApiClient(), achievementId, step);
        }
    }

    public void openAllLeaderboardsUI(final Dot appController) {

        if (this.isSignedIn()) {
            appController.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(this.getApiClient()), RC_UNUSED);
        }
    }

    public void openLeaderboardUI(final Dot appController, String leaderboardId) {

        // Opens the list of all leaderboards; leaderboardId is not used

        if (this.isSignedIn()) {
            appController.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(this.getApiClient()), RC_UNUSED);
        }
    }

    public void submitScore(String leaderboardId, long score) {

        if (this.isSignedIn()) {
            Games.Leaderboards.submitScore(this.getApiClient(), leaderboardId, score);
        }
    }


    @Override
    public void onSignInFailed() {

        // Without a listener, a failure is not even logged.
        if (signInListener != null) {
            GameHelper.SignInFailureReason error = this.getSignInError();
            Log.e("GooglePlayService", "signIn failed:" + error.toString());
            // Failure is reported through onSuccess with false; success passes true.
            signInListener.onSuccess(false);
        }
    }

    @Override
    public void onSignInSucceeded() {

        // Set even when no listener is registered.
        GPGSDKBridge.isGooglePlayServicesConnected = true;
        if (signInListener != null) {
            signInListener.onSuccess(true);
        }
    }
}
