package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.social.WWBlacklist;

import java.util.List;

/**
 * Facade over WWBlacklist; paging values and identifiers are forwarded untouched.
 */
@PrivateAPI
public class CommonBlacklist {
    /**
     * Gets the blacklist.
     */
    public static void checkBlacklist(String userId, String targetUserId, int startPage, int pageSize,
            NetworkClient client, String host, String provider, ICheckBlacklistCallback callback) {
        // startPage and pageSize are not checked here, so any range rules belong to WWBlacklist.
        WWBlacklist.checkBlacklist(userId, targetUserId, startPage, pageSize, client, host, provider, callback);
    }

    /**
     * Is the user in the blacklist.
     */
    public static void isBlockedUser(String userId, String targetUserId, NetworkClient client, String host,
            String provider, IIsBlockedUserCallback callback) {
        WWBlacklist.isBlockedUser(userId, targetUserId, client, host, provider, callback);
    }

    @PrivateAPI
    public interface IIsBlockedUserCallback {
        void onBlockedUserChecked(SimpleAPIStatus status, Error error,
                boolean isBlocked);
    }

    @PrivateAPI
    public interface ICheckBlacklistCallback {
        /**
         * The callback returns the page's start and the total alongside the user IDs so callers
         * can request the next page.
         */
        void onBlacklistChecked(SimpleAPIStatus status, Error error,
                List<String> userIds, int start, int total);
    }
}
