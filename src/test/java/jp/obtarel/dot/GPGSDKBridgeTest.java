/*
 * Checks that GPGSDKBridge passes achievement, score and UI calls on to Games only while signed
 * in. Each sign-in outcome is recorded through a PlatformSuccessCallback, one failed attempt and
 * then one that succeeds.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obtarel.platform.PlatformSuccessCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GPGSDKBridgeTest {
    private ActivityController<Dot> launched;

    @After
    public void close() {
        launched.pause().stop().destroy();
    }

    @Test
    public void playGamesCallsReachPlayGamesOnlyWhileSignedIn() {
        launched = GameHost.launch();
        Dot dot = launched.get();
        // Each sign-in outcome passed to the listener, in order.
        final List<Boolean> signIns = new ArrayList<Boolean>();
        PlatformSuccessCallback listener = new PlatformSuccessCallback() {
            public void onSuccess() {
            }

            public void onSuccess(boolean signedIn) {
                signIns.add(signedIn);
            }
        };
        GPGSDKBridge bridge = new GPGSDKBridge();
        // Signing out first means the unlock below happens while disconnected and must not reach
        // Games.
        bridge.signOutFromGPG();
        bridge.unlockAchievement(dot, "early");
        assertFalse(Games.unlockedAchievements.contains("early"));

        // The queued failure makes only the next sign-in fail; the second attempt succeeds.
        GameHelper.nextSignInFailure = new GameHelper.SignInFailureReason(4);
        bridge.signIn(dot, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.isConnected());
        bridge.signIn(dot, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // One false from the failed attempt, then true once signed in.
        assertEquals(Arrays.asList(false, true), signIns);
        assertTrue(bridge.isConnected());

        // Connected now, so each call lands in Games' recorded achievements, steps and scores.
        bridge.unlockAchievement(dot, "first-dot");
        bridge.incrementAchievement(dot, "hundred-dots", 3);
        bridge.submitScore("high-score", 420);
        assertTrue(Games.unlockedAchievements.contains("first-dot"));
        assertEquals(Integer.valueOf(3), Games.achievementSteps.get("hundred-dots"));
        assertEquals(Long.valueOf(420), Games.submittedScores.get("high-score"));
        bridge.openAchievementUI(dot);
        // Each Play Games UI is opened as an activity for result carrying the matching view
        // action.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(dot).getNextStartedActivityForResult().intent.getAction());
        bridge.openLeaderboardUI(dot, "high-score");
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(dot).getNextStartedActivityForResult().intent.getAction());
    }
}
