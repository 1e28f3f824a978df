/*
 * Declares the callback interfaces that callers implement to receive the outcome of social
 * requests. Every interface has onError(Error) for failure, and most pair it with one or more
 * result methods carrying the data. Public callbacks sit at the top level of this interface. Those
 * marked @PrivateAPI are grouped inside the nested __private class.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Defines the public set of callback methods for basic social-related
 * operations.
 */
@PublicAPI
public interface IRalnevanHttpResponseHandler {
    
    /**
     * This callback is executed when a sign on is successful.
     */
    @PublicAPI
    public interface OnLoginResponseHandler {
        
        /**
         * This callback is called if the user chooses to cancel the
         * log-in process.
         */
        public void onCancel();
        
        /**
         * This callback is called when a user has completed the log-in flow.
         * 
         * @param user The current user.
         */
        public void onComplete(User user);
        
        /**
         * This callback is executed when the request to log in fails.
         * 
         * @param error The error that occurred
         */
        public void onError(Error error);
        
    }
    
    /**
     * Result of fetching one user: onComplete gets the User, onError gets the failure.
     */
    @PublicAPI
    public interface OnGetUserResponseHandler {
        
        public void onComplete(User user);
        
        public void onError(Error error);
        
    }
    
    /**
     * Result of a user list request, delivered with paging information.
     */
    @PublicAPI
    public interface OnGetUsersResponseHandler {
        
        /**
         * users holds the returned page; pageOptionsResult carries the paging data that goes with
         * it.
         */
        public void onComplete(List<User> users, PageOptionsResult pageOptionsResult);
        
        public void onError(Error error);
        
    }
    
    /**
     * Result of a token request; success delivers a single string.
     */
    @PublicAPI
    public interface OnAuthorizeTokenResponseHandler {
        
        /**
         * signedToken is the string returned on success.
         */
        public void onComplete(String signedToken);
        
        public void onError(Error error);
        
    }
    
    /**
     * Result of reading app data, delivered as a key-to-value map.
     */
    @PublicAPI
    public interface OnGetAppDataResponseHandler {
        
        public void onComplete(HashMap<String, String> appData);
        
        public void onError(Error error);
        
    }
    
    /**
     * Result of writing app data; success reports keys rather than values.
     */
    @PublicAPI
    public interface OnUpdateAppDataResponseHandler {
        
        /**
         * updatedKeys lists the keys the request reports as updated.
         */
        public void onComplete(ArrayList<String> updatedKeys);
        
        public void onError(Error error);
        
    }
    
    /**
     * Result of deleting app data; success reports the affected keys.
     */
    @PublicAPI
    public interface OnDeleteAppDataResponseHandler {
        
        public void onComplete(ArrayList<String> deletedKeys);
        
        public void onError(Error error);
        
    }
    
    /**
     * Result of a blacklist check, whose success carries only paging information.
     */
    @PublicAPI
    public interface OnCheckBlacklistResponseHandler {
        
        public void onComplete(PageOptionsResult pageOptionsResult);
        
        public void onError(Error error);
        
    }
    
    /**
     * Result of a profanity check, delivered as one flag.
     */
    @PublicAPI
    public interface OnCheckProfanityResponseHandler {
        
        /**
         * isProfane is true when the checked text was judged profane.
         */
        public void onComplete(boolean isProfane);
        
        public void onError(Error error);
        
    }
    
    /**
     * Outcome of showing a user profile: onDismiss when it closes, onError on failure.
     */
    @PublicAPI
    public interface OnOpenUserProfileResponseHandler {
        
        public void onDismiss();
        
        public void onError(Error error);
    }
    
    /**
     * Has only onError, so the caller hears nothing on success.
     */
    @PublicAPI
    public interface OnShowBalanceButtonResponseHandler {
        
        public void onError(Error error);
    }
    
    /**
     * Friend picker events: it can be dismissed, fail, report picked ids, or report ids that
     * invites were sent to.
     */
    @PublicAPI
    public interface OnFriendPickerResponseHandler {
        
        public void onDismiss();
        
        public void onError(Error error);
        
        public void onPicked(List<String> inviteIds);

        public void onInviteSent(List<String> inviteIds);
    }
    
    /**
     * Outcome of a dialog: dismissal or failure.
     */
    @PublicAPI
    public interface OnDialogResponseHandler {
        
        public void onDismiss();
        
        public void onError(Error error);
    }
    

    @PrivateAPI
    class __private
    {
        /**
         * Result of a blocked-user check, delivered as one flag.
         */
        @PrivateAPI
        public interface OnIsBlockedUserResponseHandler {
            public void onComplete(final boolean isBlocked);
            public void onError(Error error);
        }
        
        /**
         * Delivers a list of Score objects for top scores.
         */
        @PrivateAPI
        public interface OnGetTopScoresListResponseHandler {
            public void onComplete(final List<Score> scores);
            public void onError(Error error);
        }
        
        @PrivateAPI
        public interface OnGetFriendsScoresListResponseHandler {
            public void onComplete(final List<Score> scores);
            public void onError(Error error);
        }
        
        /**
         * Delivers a single Score on success.
         */
        @PrivateAPI
        public interface OnGetScoreResponseHandler {
            public void onComplete(final Score score);
            public void onError(Error error);
        }
        
        @PrivateAPI
        public interface OnUpdateCurrentUserScoreResponseHandler {
            public void onComplete(final Score score);
            public void onError(Error error);
        }
        
        /**
         * onComplete carries no data; success is the only signal.
         */
        @PrivateAPI
        public interface OnDeleteCurrentUserScoreResponseHandler {
            public void onComplete();
            public void onError(Error error);
        }
        
        /**
         * Delivers one GameLeaderboard on success.
         */
        @PrivateAPI
        public interface OnGetLeaderboardResponseHandler {
			void onComplete(final GameLeaderboard leaderboard);
			void onError(Error error);
        }
        
        /**
         * Delivers a list of GameLeaderboard objects on success.
         */
        @PrivateAPI
        public interface OnGetLeaderboardsResponseHandler {
			void onComplete(final List<GameLeaderboard> gameLeaderboards);
			void onError(final Error error);
        }
        
		@PrivateAPI
		public static interface OnSendFriendInviteToEmailIfPossibleResponseHandler {
            public void onComplete();
            public void onError(Error error);
		}
		
		
		@PrivateAPI
		public static interface OnLinkUserResponseHandler {
			public void onComplete();
			public void onError(Error error);
		}
		
		/**
		 * Success hands back the resulting User.
		 */
		@PrivateAPI
		public static interface OnSignMeUpResponseHandler {
			public void onComplete(final User user);
			public void onError(Error error);
		}
		
		/**
		 * Gamer tag check: onValid when accepted, onSuggestions with alternatives otherwise, or
		 * onError.
		 */
		@PrivateAPI
		public static interface OnValidateGamerTagResponseHandler {
			public void onValid();
			public void onSuggestions(Collection<String> suggestions);
			public void onError(Error error);
		}
		
		/**
		 * Success carries no data; any problem goes to onError.
		 */
		@PrivateAPI
		public static interface OnValidateEmailResponseHandler {
			public void onComplete();
			public void onError(Error error);
		}
    };
}
