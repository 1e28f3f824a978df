/*
 * Static wrapper over WWPeople that looks up users, the current user and friends, and sends friend
 * invites by e-mail or by user id. Every method forwards to WWPeople, and both getFriends and
 * getFriendsPage end in WWPeople.getFriends. getFriends fixes start and count at -1, while
 * getFriendsPage passes the caller's page values. All friends results share one callback shape,
 * IInternalGetFriendsCallback, which the friends and friends-with-game callbacks extend without
 * adding methods.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.WWPeople;

import java.util.List;

/**
 * API to deal with getting people (users, friends)
 */
@PrivateAPI
public class CommonPeople {

    /**
     * The id list is not checked here, so any InvalidParameterException comes from
     * WWPeople.getUsers.
     */
    public static void getUsers(List<String> userIds, NetworkClient client, String host, String provider,
            IGetUsersCallback callback) throws InvalidParameterException {
        WWPeople.getUsers(userIds, client, host, provider, callback);
    }

    /**
     * Requests current user.
     */
    public static void getCurrentUser(NetworkClient client, String host, String provider,
            IGetCurrentUserCallback callback) throws InvalidCredentialsConfigurationException {
        // Unlike getUsers, it declares only InvalidCredentialsConfigurationException, which can
        // only come from the delegate call.
        WWPeople.getCurrentUser(client, host, provider, callback);
    }

    /**
     * Requests friends without paging (start and count of -1).
     */
    public static void getFriends(String userId, NetworkClient client, String host, String provider,
            IGetFriendsCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
        WWPeople.getFriends(userId, -1, -1, client, host, provider, callback);
    }

    /**
     * Same request as getFriends, but with the caller's startPage and pageSize. Nothing here
     * checks them, so passing -1 and -1 makes exactly the same call as getFriends.
     */
    public static void getFriendsPage(String userId, int startPage, int pageSize, NetworkClient client, String host, String provider,
            IGetFriendsCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
        WWPeople.getFriends(userId, startPage, pageSize, client, host, provider, callback);
    }

    /**
     * The paging values go unchanged to WWPeople.getFriendsWithGame, and results come back in the
     * shared onFriendsPageReceived shape.
     */
    public static void getFriendsWithGame(String userId, int startPage, int pageSize, NetworkClient client, String host, String provider,
            IGetFriendsWithGameCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
        WWPeople.getFriendsWithGame(userId, startPage, pageSize, client, host, provider, callback);
    }

    /**
     * Sends a friend invite to an email, if possible.
     */
    public static void sendFriendInviteToEmailIfPossible(String email, NetworkClient client, String host, String provider,
            ISendFriendInviteToEmailIfPossibleCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
        // The e-mail address is passed straight through as the first argument.
        WWPeople.sendFriendInviteToEmailIfPossible(email, client, host, provider, callback);
    }

    /**
     * Sends an invitation to a friend.
     */
    public static void sendFriendInviteToUserIfPossible(String userId, NetworkClient client, String host, String provider,
            ISendFriendInviteToUserIfPossibleCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        WWPeople.sendFriendInviteToUserIfPossible(userId, client, host, provider, callback);
    }

    @PrivateAPI
    public interface IGetUsersCallback {
        void onUsersReceived(SimpleAPIStatus status, Error error, List<User> users);
    }

    @PrivateAPI
    public interface IGetCurrentUserCallback {
        void onCurrentUserReceived(SimpleAPIStatus status, Error error, User user);
    }

    @PrivateAPI
    public interface ISendFriendInviteToUserIfPossibleCallback {
        void onInviteSent(SimpleAPIStatus status, Error error);
    }

    /**
     * Both friends callbacks inherit only this method, so one object that implements both
     * subinterfaces can serve getFriends, getFriendsPage and getFriendsWithGame.
     */
    @PrivateAPI
    public interface IInternalGetFriendsCallback {
        void onFriendsPageReceived(SimpleAPIStatus status, Error error,
                List<User> friends, int startPage, int pageSize);
    }

    @PrivateAPI
    public interface IGetFriendsCallback extends IInternalGetFriendsCallback {
    }

    @PrivateAPI
    public interface IGetFriendsWithGameCallback extends IInternalGetFriendsCallback {
    }

    /**
     * Adds nothing, so an e-mail invite reports back through onInviteSent in the same way as an
     * invite by user id.
     */
    @PrivateAPI
    public interface ISendFriendInviteToEmailIfPossibleCallback extends ISendFriendInviteToUserIfPossibleCallback {
    }
}
