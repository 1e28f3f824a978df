package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonBlacklist;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * Public entry point for blacklist queries; every request is refused with an invalid-session error
 * unless a user is logged in.
 */
@PublicAPI
public final class Blacklist extends CommonAPIBase{
    
    /**
     * Helpers that build on the public checkBlacklist, either resolving user IDs to full User
     * objects or asking whether one user blocks another.
     */
    @PrivateAPI
    public static class __private extends CommonAPIBase.__private{
        
        @PrivateAPI
        public interface ICheckBlacklist2Callback {
            /**
             * On error, users is null and start and total are -1.
             */
            void onComplete2(SimpleAPIStatus status, Error error, List<User> users, int start, int total);
        }
        
        /**
         * Check the blacklist status of the specified target user ID, return a list of
         * full user data objects rather than just a list of user IDs. Similar to
         * checkBlacklist() but supports returning a list of user data objects.
         * 
         * @param userId
         *            ID of the user to check his blacklist status
         * @param targetUserId
         *            ID of the target user whom you're checking if this user has blacklisted. (Optional)
         * @param start
         *            Index of the first result to return
         * @param pageSize
         *            The number of results to return per page
         * @param callback
         *            The callback to invoke to report the result of this request
         */
        public static void checkBlacklistUsers(String userId, 
                                               String targetUserId, 
                                               final int start, 
                                               int pageSize, 
                                               final ICheckBlacklist2Callback callback) {
            
            // The order differs from this method's own parameters: checkBlacklist takes pageSize
            // before start, so swapping them here would page wrongly without any compile error.
            Blacklist.checkBlacklist(userId, targetUserId, pageSize, start, new ICheckBlacklistCallback() {
                
                @Override
                public void onComplete(SimpleAPIStatus status, Error error, List<String> userIds,
                        int start, int total) {
                    
                    // A failed lookup reports -1 for start and total, while checkBlacklist's own
                    // early failures report 0, so callers should not rely on either value when the
                    // status is error.
                    if (status == SimpleAPIStatus.error) {
                        callback.onComplete2(status, error, null, -1, -1);
                    } else {
                        // Only the IDs from the blacklist page are resolved, so the number of
                        // users returned is bounded by the page, not by total.
                        People.getUsers(userIds, new People.IGetUsersCallback() {
                            @Override
                            public void onComplete(SimpleAPIStatus status, Error error,
                                    List<User> users) {
                                
                                // The status of the user lookup replaces the blacklist status, and
                                // any error from the first step is not passed on once it has
                                // succeeded.
                                if (status == SimpleAPIStatus.error) {
                                    callback.onComplete2(SimpleAPIStatus.error, error, null, -1, -1);
                                } else {
                                    // start and total come from the blacklist response, not from
                                    // this method's arguments, so the page the server actually
                                    // returned is what gets reported.
                                    callback.onComplete2(SimpleAPIStatus.success, null, users, start, total);
                                }
                            }
                        });
                    }
                }
            });
        }
        
        /**
         * Both users must be non-null because their IDs are read before any check runs.
         */
        public static void checkBlacklistUsers(User userWhoSeeking, 
                                               User userWhoBlocked, 
                                               int start,
                                               int pageSize, 
                                               ICheckBlacklist2Callback callback) {

            // The blocked user's ID is passed as targetUserId, which narrows the check to that one
            // user.
            checkBlacklistUsers(userWhoSeeking.getId(), userWhoBlocked.getId(), start, pageSize, callback);
        }
        
        /**
         * Get a list of all users the given user is blocking.
         * 
         * @param userWhoSeeking
         *            User to check his blacklist status
         * @param start
         *            Index of the first result to return
         * @param pageSize
         *            The number of results to return per page
         * @param callback
         *            The callback to invoke to report the result of this request.
         */
        public static void checkBlacklistUsers(User userWhoSeeking, 
                                               int start, 
                                               int pageSize, 
                                               final ICheckBlacklist2Callback callback) {
            
            // A null targetUserId asks for the whole list of users the given user blocks, paged by
            // start and pageSize.
            checkBlacklistUsers(userWhoSeeking.getId(), null, start, pageSize, callback);
        }
        
        @PrivateAPI
        public interface IIsBlockedUserCallback {
            void onComplete3(SimpleAPIStatus status, Error error, boolean isBlocked);
        }

        /**
         * Check if userWhoSeeking is blocked by userWhoBlocked.
         * 
         * @param userWhoBlocked
         *            User who is attempting to block a user.
         * @param userWhoSeeking
         *            User who you are checking if the user is being blocked by userWhoBlocked.
         * @param callback
         *            The callback to invoke to report the result of this request
         */
        public static void isBlockedUser(final String userWhoBlocked, 
                                         final String userWhoSeeking, 
                                         final IIsBlockedUserCallback callback) {
            
            // The session check runs before anything else, so the callback is called synchronously
            // with isBlocked false when no user is logged in.
            if (!isLoggedIn()){
                Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                callback.onComplete3(SimpleAPIStatus.error, error, false);
                return;
            }
            
            // Argument order is blocker first, then seeker, the same as this method's own
            // parameters.
            CommonBlacklist.isBlockedUser(userWhoBlocked, userWhoSeeking, 
                                     Ralnevan.__private.getClientFactory(), 
                                     Ralnevan.__private.getServerConfig().getBaseUrl(), 
                                     Ralnevan.getInstance().getAppKey(),  
                                     new CommonBlacklist.IIsBlockedUserCallback() {
                        
                        @Override
                        public void onBlockedUserChecked(SimpleAPIStatus status, Error error, boolean isBlocked) {
                            callback.onComplete3(status, error, isBlocked);
                        }
                    });
                }
        
        /**
         * Check if a user is blocked.
         * 
         * @param userWhoBlocked
         *            User who is attempting to block a user.
         * @param userWhoSeeking
         *            User who you are checking if the user is being blocked by userWhoBlocked.
         * @param callback
         *            The callback to invoke to report the result of this request.
         */
        public static void isBlockedUser(User userWhoBlocked, 
                                         User userWhoSeeking, 
                                         IIsBlockedUserCallback callback) { 
            
            // Both users must be non-null because getId is called on each.
            isBlockedUser(userWhoBlocked.getId(), userWhoSeeking.getId(), callback);
        }
    }

        
    /**
     * On the early session or argument failures, userIds is null and start and total are 0.
     */
    @PublicAPI
    public interface ICheckBlacklistCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<String> userIds, int start, int total);
    }

    /**
     * Check the blacklist status of the specified user, User ID list of users blacklisted by user.
     * 
     * @param userId
     *            ID of the user to check his blacklist status
     * @param targetUserId
     *            ID of the target user you're checking if this user has blacklisted. (Optional)
     * @param pageSize
     *            The number of results to return per page
     * @param start
     *            Index of the first result to return
     * @param callback
     *            The callback to invoke to report the result of this request.
     */
    public static void checkBlacklist(String userId, 
                                      String targetUserId, 
                                      int pageSize,
                                      int start, 
                                      final ICheckBlacklistCallback callback) {
        
        // Checked before the userId check, so a logged-out caller always gets an invalid-session
        // error even with a null userId.
        if (!Blacklist.__private.isLoggedIn()){
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            return;
        }
        
        // targetUserId may be null; only userId is required.
        if(userId == null) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
            callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            return;
        }

        CommonBlacklist.checkBlacklist(userId, targetUserId, start, pageSize, 
                                     Ralnevan.__private.getClientFactory(), 
                                     Ralnevan.__private.getServerConfig().getBaseUrl(), 
                                     Ralnevan.getInstance().getAppKey(),  
                                     new CommonBlacklist.ICheckBlacklistCallback() {
                    
                    @Override
                    public void onBlacklistChecked(SimpleAPIStatus status, Error error, List<String> userIds,
                            int start, int total) {
                        
                        // The results are passed through unchanged, including start and total as
                        // the server reports them.
                        callback.onComplete(status, error, userIds, start, total);
                    }
                });
            }
        }
