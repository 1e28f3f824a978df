/*
 * Runs the SDK's native registration and login, gamertag validation, appdata, leaderboards,
 * profanity, blacklist, current game, reward codes and friends against the social routes the Host
 * serves, and checks what those routes stored or worked out. Callbacks only append to results, and
 * next blocks until an entry exists and removes the oldest, so each assertion reads the answer to
 * the call just made. register also logs the new user in, and later calls run as that current
 * user. Gamertags carry the current user count, so each registration uses a name not yet taken.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.social.Reward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.SocialRoutes;

/** The social calls through their facades and the SDK's native login, against the stand-in social server. */
@RunWith(RobolectricTestRunner.class)
public class SocialCallsTest {
    private final List<Object> results = new ArrayList<Object>();
    private SocialRoutes social;

    @Before
    public void start() {
        Host.initializedActivity();
        social = SocialRoutes.of(Host.server());
    }

    /** The next result, once a callback has given it. */
    private Object next() {
        Host.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    private static MBUUser user(String gamertag) {
        MBUUser user = new MBUUser();
        user.setGamertag(gamertag);
        user.setEmail(gamertag + "@example.com");
        user.setPassword("pw");
        return user;
    }

    /** Registers a new user with the native registration, which logs it in; returns its id. */
    private String register(String gamertag) throws Exception {
        Ralnevan.__private.getSessionHandler().registerNewUser(user(gamertag), (status, error, data, credentials, cookies) -> results.add(data));
        return ((SessionData) next()).user.getId();
    }

    @Test
    public void nativeRegistrationValidationAndLoginAnswerWhatTheServerKept() throws Exception {
        String gamertag = "reg" + social.users.size();
        String userId = register(gamertag);
        assertTrue(Ralnevan.__private.isLoggedIn());
        // The server keeps a current user too, and after registration it must be the registered
        // one.
        assertEquals(userId, Host.server().currentUserId);

        Ralnevan.__private.getSessionHandler().registerNewUser(user(gamertag), (status, error, data, credentials, cookies) -> results.add(error.getCode()));
        // Registering the same gamertag again fails with code 105.
        assertEquals(105, next());
        Ralnevan.__private.getSessionHandler().validateGamerTag(gamertag, new IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler() {
            public void onValid() {
                results.add("valid");
            }

            public void onSuggestions(Collection<String> suggestions) {
                results.add(new ArrayList<String>(suggestions));
            }

            public void onError(Error error) {
                results.add(error);
            }
        });
        // A taken gamertag answers with suggestions made by appending 1, 2 and 3.
        assertEquals(Arrays.asList(gamertag + "1", gamertag + "2", gamertag + "3"), next());

        Ralnevan.__private.getSessionHandler().logout();
        Ralnevan.__private.getSessionHandler().loginWithUsernameAndPassword(gamertag, "wrong", (status, error, data, credentials, cookies) -> results.add(error.getCode()));
        assertEquals(100, next());
        // A wrong password fails with code 100 and leaves the logout in effect.
        assertFalse(Ralnevan.__private.isLoggedIn());
        // The e-mail address works as the username, with the password from user().
        Ralnevan.__private.getSessionHandler().loginWithUsernameAndPassword(gamertag + "@example.com", "pw", (status, error, data, credentials, cookies) -> results.add(status));
        assertEquals(CancelableAPIStatus.success, next());
        assertEquals(userId, Ralnevan.__private.getSession().getCurrentUser().getId());
    }

    @Test
    public void appdataAndLeaderboardsKeepWhatTheUserSent() throws Exception {
        String userId = register("lb" + social.users.size());
        Appdata.updateEntries(Arrays.asList("a", "b"), Arrays.asList("1", "2"), (status, error, keys) -> results.add(keys));
        assertEquals(Arrays.asList("a", "b"), next());
        Appdata.getEntries(Arrays.asList("b", "a", "c"), (status, error, keys, values) -> results.add(keys + "=" + values));
        // Only keys that exist come back, in the order asked: c was never set, so the answer is b
        // and a with 2 and 1.
        assertEquals("[b, a]=[2, 1]", next());

        String board = "board" + userId;
        Leaderboard.getLeaderboard(board, (status, error, leaderboard) -> results.add(status));
        // A board nobody has scored on yet is answered with an error.
        assertEquals(SimpleAPIStatus.error, next());
        // A leaderboard made from JSON with only an id is enough for the score calls.
        GameLeaderboard leaderboard = GameLeaderboard.fromJson(new JSONObject().put("id", board));
        Leaderboard.updateCurrentUserScore(leaderboard, 12.5, (status, error, score) -> results.add(score));
        assertEquals(12.5, ((Score) next()).getValue(), 0);
        Leaderboard.updateCurrentUserScore(leaderboard, 3, (status, error, score) -> results.add(score));
        // The lower score 3 leaves the stored 12.5, so the board keeps each user's best score.
        assertEquals(12.5, ((Score) next()).getValue(), 0);
        Leaderboard.getScores(leaderboard, 0, 10, (status, error, scores) -> results.add(scores));
        List<?> scores = (List<?>) next();
        // From start 0 with count 10 the page holds only this user's score, ranked 1.
        assertEquals(1, scores.size());
        assertEquals(userId, ((Score) scores.get(0)).getUserId());
        assertEquals(1, ((Score) scores.get(0)).getRank());
    }

    @Test
    public void profanityBlacklistGamesAndRewardsComeFromTheServer() throws Exception {
        String inviter = register("inviter" + social.users.size());
        String userId = register("player" + social.users.size());
        Profanity.checkProfanity("oh damn it", (status, error, valid) -> results.add(valid));
        // false means the text failed the profanity check.
        assertEquals(false, next());

        for (String blocked : new String[] { "101", "102", "103", "104" }) {
            social.block(userId, blocked);
        }
        Blacklist.checkBlacklist(userId, null, 2, 1, (status, error, ids, start, total) -> results.add(ids + " " + start + "/" + total));
        // The page holds the second and third of the four blocked ids and reports start 1 and the
        // total 4.
        assertEquals("[102, 103] 1/4", next());

        Games.getCurrentGame((status, error, game) -> results.add(game));
        assertEquals("Game dot", ((Game) next()).getName());

        // The code C1-U followed by the inviter's id redeems to the inviter, with a payload of 10
        // coins.
        Reward.redeemRewardCode("C1-U" + inviter, (status, error, user, redemptions, payload) -> results.add(user.getId() + " " + payload));
        assertEquals(inviter + " {\"coins\":10}", next());
    }

    @Test
    public void friendsSayWhoHasTheAppAndTheirInviteKey() throws Exception {
        // absent is added only on the server, with grade 2 and no e-mail address, so unlike player
        // it never registers through the SDK.
        String absent = social.addUser("absent" + social.users.size(), null, "pw", 2).getString("id");
        String player = register("friend" + social.users.size());
        String userId = register("host" + social.users.size());
        for (String friend : new String[] { player, absent }) {
            // The last registered user, host, invites both, and each invite must succeed before
            // the next one is sent.
            People.__private.sendInvite(friend, (status, error) -> results.add(status));
            assertEquals(SimpleAPIStatus.success, next());
        }
        People.getFriends(userId, 0, 0, (status, error, friends, start, count) -> results.add(friends));
        List<?> friends = (List<?>) next();
        assertEquals(2, friends.size());
        // The friend who has the app comes first, the invited one after it.
        MBUUser withApp = (MBUUser) friends.get(0);
        MBUUser invited = (MBUUser) friends.get(1);
        assertEquals(player, withApp.getId());
        assertTrue(withApp.isHasApp());
        assertFalse(invited.isHasApp());
        // The invite key is I, the inviter's id, a hyphen and the invited user's id.
        assertEquals("I" + userId + "-" + absent, invited.getInviteKey());
    }
}
