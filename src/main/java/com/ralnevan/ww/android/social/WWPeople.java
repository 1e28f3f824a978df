/*
 * Queries users, friend pages and friend invites on the social server, and turns the answers into
 * MBUUser objects. The public friend and invite methods are thin entry points onto the private
 * friends and invite helpers. Those helpers differ only in the with_game flag, or in the query
 * name ("email" or "user_id") the target is sent under. Each helper checks its argument before any
 * request is built, so a null input throws instead of reaching the callback. The shared users
 * helper parses the "users" array for both getUsers and friends.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonPeople;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users, friends and friend invites on the social server (host/provider/users/...; the logged-in
 * user is "@me"). Users come back as MBUUser.
 */
@PrivateAPI
public class WWPeople {

    /**
     * @throws InvalidParameterException for a null id list
     */
    public static void getUsers(List<String> userIds, NetworkClient client, String host, String provider,
            final CommonPeople.IGetUsersCallback callback) throws InvalidParameterException {
        // Only null is rejected. An empty list is still sent as a request.
        if (userIds == null) {
            throw new InvalidParameterException("No user ids given");
        }
        new SocialRequest(client, "GET", host, provider, "users").query("ids", SocialRequest.join(userIds))
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        callback.onUsersReceived(SimpleAPIStatus.success, null, users(json));
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onUsersReceived(SimpleAPIStatus.error, error, null);
                    }
                });
    }

    public static void getCurrentUser(NetworkClient client, String host, String provider,
            final CommonPeople.IGetCurrentUserCallback callback) throws InvalidCredentialsConfigurationException {
        // orThrow() appears on the requests whose methods declare
        // InvalidCredentialsConfigurationException. getUsers has neither.
        new SocialRequest(client, "GET", host, provider, "users", "@me").orThrow().send(new SocialRequest.Result() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // The user sits under the "user" key and, like users in lists, is built as an
                // MBUUser.
                callback.onCurrentUserReceived(SimpleAPIStatus.success, null, MBUUser.fromJson(json.getJSONObject("user")));
            }

            @Override
            public void onError(Error error) {
                callback.onCurrentUserReceived(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * A page of the user's friends; start and count of -1 ask for all of them.
     *
     * @throws InvalidParameterException for a null user id
     */
    public static void getFriends(String userId, int start, int count, NetworkClient client, String host, String provider,
            CommonPeople.IInternalGetFriendsCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        // With false, friends sends no with_game value, so all friends are listed.
        friends(userId, start, count, false, client, host, provider, callback);
    }

    /** As getFriends, only the friends who have this app. */
    public static void getFriendsWithGame(String userId, int start, int count, NetworkClient client, String host, String provider,
            CommonPeople.IInternalGetFriendsCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        // true sets with_game to "1", the only value this class ever sends for it.
        friends(userId, start, count, true, client, host, provider, callback);
    }

    /** Sends the logged-in user's friend invite to an e-mail address. */
    public static void sendFriendInviteToEmailIfPossible(String email, NetworkClient client, String host, String provider,
            CommonPeople.ISendFriendInviteToUserIfPossibleCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        // "email" is the name of the query parameter that carries the address.
        invite("email", email, client, host, provider, callback);
    }

    public static void sendFriendInviteToUserIfPossible(String userId, NetworkClient client, String host, String provider,
            CommonPeople.ISendFriendInviteToUserIfPossibleCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        // This is the same request as the e-mail invite, with the target sent as user_id instead.
        invite("user_id", userId, client, host, provider, callback);
    }

    private static void friends(String userId, int start, int count, boolean withGame, NetworkClient client, String host,
            String provider, final CommonPeople.IInternalGetFriendsCallback callback) throws InvalidCredentialsConfigurationException {
        if (userId == null) {
            throw new InvalidParameterException("No user id given");
        }
        // A negative start or count becomes null, which is how the -1 in the getFriends doc
        // comment turns into a request for every friend. with_game stays null unless it was asked
        // for.
        new SocialRequest(client, "GET", host, provider, "users", userId, "friends").orThrow()
                .query("start", start < 0 ? null : start).query("count", count < 0 ? null : count).query("with_game", withGame ? "1" : null)
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        // start and count here are the server's values, which can differ from a
                        // requested -1.
                        callback.onFriendsPageReceived(SimpleAPIStatus.success, null, users(json), json.getInt("start"), json.getInt("count"));
                    }

                    @Override
                    public void onError(Error error) {
                        // Errors report a null list with 0 and 0, so only the status marks a
                        // failure.
                        callback.onFriendsPageReceived(SimpleAPIStatus.error, error, null, 0, 0);
                    }
                });
    }

    private static void invite(String to, String value, NetworkClient client, String host, String provider,
            final CommonPeople.ISendFriendInviteToUserIfPossibleCallback callback) throws InvalidCredentialsConfigurationException {
        // Only null is rejected. An empty string is still sent.
        if (value == null) {
            throw new InvalidParameterException("No one to invite");
        }
        // The invite always comes from "@me", the logged-in user, and the target is the only query
        // value.
        new SocialRequest(client, "POST", host, provider, "users", "@me", "invites").orThrow().query(to, value)
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The answer body is not read. The success status alone confirms the
                        // invite.
                        callback.onInviteSent(SimpleAPIStatus.success, null);
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onInviteSent(SimpleAPIStatus.error, error);
                    }
                });
    }

    /** The answer's "users" as MBUUser. */
    private static List<User> users(JSONObject json) throws JSONException {
        // Every element goes through MBUUser.fromJson, so the list entries are MBUUser objects
        // under the User type.
        List<User> users = new ArrayList<User>();
        JSONArray array = json.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            users.add(MBUUser.fromJson(array.getJSONObject(i)));
        }
        return users;
    }
}
