/*
 * Wraps CommonPeople's static calls for users and friends. Each call passes the SDK's client
 * factory, server base URL and app key, read from Ralnevan at call time, and adapts CommonPeople's
 * callbacks to this class's interfaces. In the public methods, exceptions that CommonPeople throws
 * synchronously become an error status and an Error on the caller's own callback. getUser is built
 * on top of getUsers, and getCurrentUser also stores the fetched user in the session.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonPeople;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.util.Collections;
import java.util.List;

/**
 * Users and friends from the social server, through CommonPeople with the SDK's client. An
 * invalid argument is an invalid-argument error, a client that cannot sign a not-initialized one.
 */
@PublicAPI
public class People {

    @PublicAPI
    public interface IGetUsersCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<User> users);
    }

    @PublicAPI
    public interface IGetUserCallback {
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }

    @PublicAPI
    public interface IGetCurrentUserCallback {
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }

    @PublicAPI
    public interface IGetFriendsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<User> friends, int start, int count);
    }

    public static void getUsers(List<String> userIds, final IGetUsersCallback callback) {
        try {
            CommonPeople.getUsers(userIds, Ralnevan.__private.getClientFactory(), Ralnevan.__private.getServerConfig().getBaseUrl(),
                    Ralnevan.getInstance().getAppKey(), new CommonPeople.IGetUsersCallback() {
                        @Override
                        public void onUsersReceived(SimpleAPIStatus status, Error error, List<User> users) {
                            callback.onComplete(status, error, users);
                        }
                    });
        } catch (InvalidParameterException e) {
            // Only InvalidParameterException is handled here; on this path the user list is null.
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e), null);
        }
    }

    /** The user with the given id; an id the server does not know is an error. */
    public static void getUser(String userId, final IGetUserCallback callback) {
        // Asks for a list with a single id, so only the first user returned is ever used.
        getUsers(Collections.singletonList(userId), new IGetUsersCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, List<User> users) {
                // A successful reply with no users means the id was not found. It becomes a
                // MISSING_DATA error (20001) rather than a success with a null user. For example,
                // getUser("x") with a reply of [] gives error, MISSING_DATA and null.
                if (status == SimpleAPIStatus.success && users.isEmpty()) {
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
                } else {
                    // On error the user is null even if a list arrived; on success the first entry
                    // is taken.
                    callback.onComplete(status, error, status == SimpleAPIStatus.success ? users.get(0) : null);
                }
            }
        });
    }

    /** The logged-in user, who also becomes the session's current user. */
    public static void getCurrentUser(final IGetCurrentUserCallback callback) {
        try {
            CommonPeople.getCurrentUser(Ralnevan.__private.getClientFactory(), Ralnevan.__private.getServerConfig().getBaseUrl(),
                    Ralnevan.getInstance().getAppKey(), new CommonPeople.IGetCurrentUserCallback() {
                        @Override
                        public void onCurrentUserReceived(SimpleAPIStatus status, Error error, User user) {
                            // The session is read when the reply arrives, not when the call was
                            // made. If there is none, nothing is stored but the callback still
                            // runs.
                            Session session = Ralnevan.__private.getSession();
                            if (status == SimpleAPIStatus.success && session != null) {
                                // Keeps the session's credentials and cookie store and replaces
                                // only its user.
                                session.update(session.getCredentials(), user, session.getCookieStore());
                            }
                            // Runs after the session update, so the callback already finds the new
                            // user in the session.
                            callback.onComplete(status, error, user);
                        }
                    });
        } catch (InvalidCredentialsConfigurationException e) {
            // Raised when the SDK's client cannot sign the request, and reported as
            // RALNEVAN_NOT_INITIALIZED (10003).
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }
    }

    /**
     * A page of the user's friends (start and count of 0 ask for all of them, unpaged); the
     * callback gets the page's start and count as the server answers them.
     */
    public static void getFriends(String userId, int start, int count, final IGetFriendsCallback callback) {
        CommonPeople.IGetFriendsCallback friendsCallback = new CommonPeople.IGetFriendsCallback() {
            @Override
            public void onFriendsPageReceived(SimpleAPIStatus status, Error error, List<User> friends, int startPage, int pageSize) {
                // startPage and pageSize are whatever CommonPeople reports and are passed on
                // unchanged.
                callback.onComplete(status, error, friends, startPage, pageSize);
            }
        };
        try {
            // Only both values at 0 select the unpaged call. Any other pair, for example start 20
            // and count 10, asks for that page, and so does start 0 with count 10.
            if (start == 0 && count == 0) {
                CommonPeople.getFriends(userId, Ralnevan.__private.getClientFactory(), Ralnevan.__private.getServerConfig().getBaseUrl(),
                        Ralnevan.getInstance().getAppKey(), friendsCallback);
            } else {
                CommonPeople.getFriendsPage(userId, start, count, Ralnevan.__private.getClientFactory(),
                        Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey(), friendsCallback);
            }
        } catch (InvalidParameterException e) {
            // On these error paths the list is null and the page start and count are reported as
            // 0.
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e), null, 0, 0);
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, 0, 0);
        }
    }

    @PrivateAPI
    public static class __private {

        @PrivateAPI
        public interface IInviteCallback {
            void onComplete(SimpleAPIStatus status, Error error);
        }

        /**
         * Sends the logged-in user's friend invite to the user with the given id.
         *
         * @throws InvalidCredentialsConfigurationException when the SDK's client cannot sign
         */
        public static void sendInvite(String userId, final IInviteCallback callback) throws InvalidCredentialsConfigurationException {
            // Unlike the public methods, a signing failure is not turned into a callback error
            // here. The InvalidCredentialsConfigurationException propagates, and the caller must
            // handle it.
            CommonPeople.sendFriendInviteToUserIfPossible(userId, Ralnevan.__private.getClientFactory(),
                    Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey(),
                    new CommonPeople.ISendFriendInviteToUserIfPossibleCallback() {
                        @Override
                        public void onInviteSent(SimpleAPIStatus status, Error error) {
                            callback.onComplete(status, error);
                        }
                    });
        }
    }
}
