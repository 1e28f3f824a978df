package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.ww.android.social.Reward;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.util.HashMap;
import java.util.List;

/**
 * The platform's screens (login, logout, profile, community, bank) and the balance button. Its
 * implementation, ServiceImpl, registers itself from its static block; this class loads it first.
 * The profile, community and bank screens with a result are opened here directly.
 */
@PublicAPI
public class Service {
    /**
     * Set only through register; every screen except the web ones goes through it.
     */
    private static ServiceApi impl;

    static {
        try {
            // Loading ServiceImpl runs its static block, which calls register. If the class is
            // missing, initializing Service itself fails.
            Class.forName("com.ralnevan.global.android.social.common.ServiceImpl");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(ServiceApi serviceImpl) {
        // Replaces any earlier implementation.
        impl = serviceImpl;
    }

    /** Where a toast is shown on the screen. */
    @PublicAPI
    public enum Gravity {
        TOP, CENTER, BOTTOM
    }

    @PublicAPI
    public interface IExecuteLoginCallback {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    @PublicAPI
    public interface IExecuteLoginWithParamsCallback {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    @PublicAPI
    public interface IExecuteLogoutCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    @PublicAPI
    public interface IGetCurrentBalanceDetailsCallback {
        void onComplete(SimpleAPIStatus status, Error error, int balance, String currencyName, String description, String pictureUrl);
    }

    @PublicAPI
    public interface IShowBalanceButtonCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    @PublicAPI
    public interface IGetBalanceButtonCallback {
        void onComplete(SimpleAPIStatus status, Error error, BalanceButton balanceButton);
    }

    @PublicAPI
    public interface IOpenUserProfileCallback {
        void onComplete(DismissableAPIStatus status, Error error);
    }

    @PublicAPI
    public interface IOpenBankDialogCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    @PublicAPI
    public interface IShowCommunityUICallback {
        void onComplete(DismissableAPIStatus status, Error error);
    }

    /** The friends chosen in the friend picker and the users invited from it. */
    @PublicAPI
    public interface IOpenFriendPickerCallback {
        void onComplete(DismissableAPIStatus status, Error error, List<User> friends, List<User> invitedFriends);
    }

    public static void executeLogin(Activity activity, IExecuteLoginCallback callback) {
        // Login and logout are handled entirely by the registered implementation.
        impl.login(activity, callback);
    }

    public static void executeLogout(Activity activity, IExecuteLogoutCallback callback) {
        impl.logout(activity, callback);
    }

    /**
     * The button is built with the given values as its size, clamped to the screen; it needs a
     * logged-in user.
     */
    public static void getBalanceButton(Activity activity, int x, int y, IGetBalanceButtonCallback callback) {
        impl.getBalanceButton(activity, x, y, callback);
    }

    /** Opens the profile screen of the user with the given id; its result reaches the callback. */
    public static void openUserProfile(Activity activity, String userId, final IOpenUserProfileCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        // "userId" is the parameter name the profile screen reads.
        params.put("userId", userId);
        RalnevanWebManager.show(activity, RalnevanWebManager.Action.PROFILE, params, new RalnevanWebManager.StatusCallback() {
            @Override
            public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result) {
                // The screen's result map is dropped; only the status and error reach the caller.
                callback.onComplete(status, e);
            }
        });
    }

    public static void showCommunityUI(Activity activity, final IShowCommunityUICallback callback) {
        // The community screen takes no parameters.
        RalnevanWebManager.show(activity, RalnevanWebManager.Action.COMMUNITY, null, new RalnevanWebManager.StatusCallback() {
            @Override
            public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result) {
                callback.onComplete(status, e);
            }
        });
    }

    /** Closing the bank screen is a success; only its error is an error. */
    public static void openBankDialog(Activity activity, final IOpenBankDialogCallback callback) {
        RalnevanWebManager.show(activity, RalnevanWebManager.Action.BANK, null, new RalnevanWebManager.StatusCallback() {
            @Override
            public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result) {
                // Both dismissing and cancelling the bank screen count as success. Only the error
                // status maps to an error.
                callback.onComplete(status == DismissableAPIStatus.error ? SimpleAPIStatus.error : SimpleAPIStatus.success, e);
            }
        });
    }

    @PrivateAPI
    public static class __private {

        @PrivateAPI
        public interface ICampaignCallback {
            void onComplete(SimpleAPIStatus status, Error error, String campaignMessage, RewardCampaignCode rewardCampaignCode, Game game);
        }

        /**
         * The first active campaign code of the given channel (e.g. "facebook") with its marketing
         * copy, and the current game; NO_ACTIVE_CAMPAIGNS when no active campaign has such a code.
         */
        public static void getCampaign(final String channel, final ICampaignCallback callback) {
            Reward.getActiveCampaigns(new Reward.IGetActiveCampaignsCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns) {
                    // Any status other than success is reported as an error, with no campaign and
                    // no game.
                    if (status != SimpleAPIStatus.success) {
                        callback.onComplete(SimpleAPIStatus.error, error, null, null, null);
                        return;
                    }
                    // Campaigns and codes are searched in list order, so the first matching code
                    // wins.
                    for (RewardCampaign campaign : campaigns) {
                        for (final RewardCampaignCode code : campaign.getCodes()) {
                            // channel must not be null. A code whose channel is null never
                            // matches.
                            if (channel.equals(code.getChannel())) {
                                // The game is fetched only after a code matches. The final
                                // callback carries the game lookup's status and error.
                                Games.getCurrentGame(new Games.IGetCurrentGameCallback() {
                                    @Override
                                    public void onCurrentGame(SimpleAPIStatus status, Error error, Game game) {
                                        callback.onComplete(status, error, code.getMarketingCopy(), code, game);
                                    }
                                });
                                // Ends the search here, so NO_ACTIVE_CAMPAIGNS below is reported
                                // only when no code matched.
                                return;
                            }
                        }
                    }
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NO_ACTIVE_CAMPAIGNS), null, null, null);
                }
            });
        }
    }
}
