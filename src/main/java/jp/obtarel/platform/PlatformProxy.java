/*
 * Static bridge between the game and the Ralnevan SDK, covering initialization, login and logout,
 * lifecycle forwarding, the current user, push-notification settings, transactions, the bank and
 * community screens, token authorization and a Facebook install event. Each asynchronous SDK call
 * gets an anonymous callback whose onComplete switches on the returned status and maps it to one
 * method of the caller's PlatformSuccessCallback. SDK objects (User, Transaction, BalanceButton,
 * Error) are wrapped in the Platform classes of this package before they are handed on. Which
 * statuses reach the caller differs per method, so check each switch before relying on a callback
 * always firing.
 */
package jp.obtarel.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AppEventsLogger;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;

public class PlatformProxy
{
    public static void loadLibrary() {
        // Platform does not need to do anything
    }

    /**
     * Fixed to false, so callers never take the JP or JP_IGR branch with this class.
     */
    public static boolean isJP() {
        return false;
    }

    public static boolean isJP_IGR() {
        return false;
    }

    /**
     * Reports the SDK's own flag, the same one the lifecycle forwards check.
     */
    public static boolean isInitialized() {
        return Ralnevan.isInitialized();
    }

    /**
     * ServerType selects the SDK server mode. The arguments are passed in a different order from
     * this method's parameters: Ralnevan.initialize receives publisherId before productVersion.
     */
    public static void platformInitialize(Activity activity, int region, ServerType server, String productVersion, String publisherId, String consumerKey, String consumerSecret) {
        Ralnevan.initialize(activity,
                server.getMode(),
                publisherId,
                productVersion,
                consumerKey,
                consumerSecret);
    }

    /**
     * Registers the callback with the SDK's UserLogout notification. The callback wraps each
     * notification before its subclass sees it.
     */
    public static void addObserver_AuthNotifications_UserLogout(PlatformNotificationCenterCallback callback) {
        AuthNotifications.UserLogout.addObserver(callback);
    }

    /**
     * Maps the login status as follows: success calls onSuccess(), error calls onError with the
     * wrapped Error, and cancel or any other status calls onCancel. Every outcome therefore
     * reaches the caller.
     */
    public static void platformLogin(Activity activity, final PlatformSuccessCallback callback) {
        Service.executeLogin(activity, new Service.IExecuteLoginCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch(status) {
                    case success:
                        callback.onSuccess();
                        break;
                    case error:
                        callback.onError(new PlatformError(error));
                        break;
                    case cancel:
                    default:
                        callback.onCancel();
                        break;
                }
            }
        });
    }

    public static void setRalnevanPlatformListener(Activity activity, PlatformSuccessCallback callback) {
    }

    /**
     * Logout has no cancel branch. Success calls onSuccess(), and error or any unrecognised status
     * is reported through onError.
     */
    public static void platformLogout(Activity activity, final PlatformSuccessCallback callback) {
        Service.executeLogout(activity, new Service.IExecuteLogoutCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch (status) {
                    case success:
                        callback.onSuccess();
                        break;
                    case error:
                    default:
                        callback.onError(new PlatformError(error));
                        break;
                }
            }
        });
    }

    public static void platformContact() {
    }

    public static void platformLegal() {
    }

    public static void start(Activity activity) {
    }

    /**
     * Lifecycle forwards are skipped until Ralnevan is initialized, so they can be called from the
     * activity before platformInitialize completes.
     */
    public static void pause(Activity activity) {
        if (Ralnevan.isInitialized()) Ralnevan.getInstance().onPause();
    }

    public static void resume(Activity activity) {
        if (Ralnevan.isInitialized()) Ralnevan.getInstance().onResume();
    }

    public static void stop(Activity activity) {
        if (Ralnevan.isInitialized()) Ralnevan.getInstance().onStop();
    }

    public static void restart(Activity activity) {
        if (Ralnevan.isInitialized()) Ralnevan.getInstance().onRestart();
    }

    public static void destroy(Activity activity) {
        if (Ralnevan.isInitialized()) Ralnevan.getInstance().onDestroy();
    }

    /**
     * Takes the same arguments as Activity.onActivityResult, passes them to the SDK and returns
     * the SDK's boolean unchanged.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return Ralnevan.handleActivityResult(requestCode, resultCode, data);
    }

    public static void easyLoginInput(String nickname, String yearofbirth, int gender, PlatformSuccessCallback callback) {
    }

    /**
     * Unlike platformLogin, a cancel or unrecognised status calls nothing here, so the caller
     * receives no callback in that case.
     */
    public static void userUpgrade(Activity activity, final PlatformSuccessCallback callback) {
        Auth.executeUserUpgrade(activity, new Auth.IExecuteUserUpgradeCallback() {
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch (status) {
                case success:
                    callback.onSuccess();
                    break;
                case error:
                    callback.onError(new PlatformError(error));
                    break;
                case cancel:
                default:
                    break;
                }
            }
        });
    }

    /**
     * On success the User is wrapped in a PlatformUser and delivered through the
     * onSuccess(PlatformUser) overload. Any status other than success or error is dropped.
     */
    public static void getCurrentUser(final PlatformSuccessCallback callback) {
        People.getCurrentUser(new People.IGetCurrentUserCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User user) {
                switch (status) {
                    case success:
                        callback.onSuccess(new PlatformUser(user));
                        break;
                    case error:
                        callback.onError(new PlatformError(error));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The flag arrives through onSuccess(boolean), whose default body ignores it, so callers must
     * override that overload to see the value.
     */
    public static void getRemoteNotificationsEnabled(final PlatformSuccessCallback callback) {
        RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean enabled) {
                switch (status) {
                    case success:
                        callback.onSuccess(enabled);
                        break;
                    case error:
                        callback.onError(new PlatformError(error));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Success carries no value and calls onSuccess(). Statuses other than success and error are
     * ignored.
     */
    public static void setRemoteNotificationsEnabled(boolean enabled, final PlatformSuccessCallback callback) {
        RemoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch (status) {
                    case success:
                        callback.onSuccess();
                        break;
                    case error:
                        callback.onError(new PlatformError(error));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Always returns false, because no listener is registered here.
     */
    public static boolean setRemoteNotificationListener() {
        return false;
    }

    /**
     * Only dismiss and error reach the caller. A success status falls to the default branch and
     * calls nothing.
     */
    public static void openUserProfile(Activity activity, String userId, final PlatformSuccessCallback callback) {
        Service.openUserProfile(activity, userId, new Service.IOpenUserProfileCallback() {
            @Override
            public void onComplete(DismissableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch (status) {
                    case dismiss:
                        callback.onDismiss();
                        break;
                    case error:
                        callback.onError(new PlatformError(error));
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Success wraps the Transaction for onSuccess(PlatformTransaction), error calls onError, and
     * cancel or any unrecognised status calls onCancel, so every outcome is reported.
     */
    public static void continueTransaction(Activity activity, String identifier, final PlatformSuccessCallback callback) {
        Debit.continueTransaction(activity, identifier, new Debit.IContinueTransactionCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
                switch (status) {
                    case success:
                        callback.onSuccess(new PlatformTransaction(transaction));
                        break;
                    case error:
                        callback.onError(new PlatformError(error));
                        break;
                    case cancel:
                    default:
                        callback.onCancel();
                        break;
                }
            }
        });
    }

    /**
     * There is no cancel branch. Anything other than success, including unrecognised statuses, is
     * reported through onError with the wrapped Error.
     */
    public static void cancelTransaction(String identifier, final PlatformSuccessCallback callback) {
        Debit.cancelTransaction(identifier, new Debit.ICancelTransactionCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
                switch (status) {
                    case success:
                        callback.onSuccess(new PlatformTransaction(transaction));
                        break;
                    case error:
                    default:
                        callback.onError(new PlatformError(error));
                        break;
                }
            }
        });
    }

    /**
     * Only success and error are reported. Other statuses are dropped without a callback.
     */
    public static void openBankDialog(Activity activity, final PlatformSuccessCallback callback) {
        Service.openBankDialog(activity, new Service.IOpenBankDialogCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch (status) {
                    case success:
                        callback.onSuccess();
                        break;
                    case error:
                        callback.onError(new PlatformError(error));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Requests a button sized to the rect's width and height. The button comes back through
     * onSuccess(PlatformBalanceButton), and any status other than success is treated as an error.
     */
    public static void getBalanceButton(Activity activity, WGFViewRect viewRect, final PlatformSuccessCallback callback) {
        Service.getBalanceButton(activity, viewRect.width, viewRect.height, new Service.IGetBalanceButtonCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, BalanceButton balanceButton) {
                switch (status) {
                    case success:
                        callback.onSuccess(new PlatformBalanceButton(balanceButton));
                        break;
                    case error:
                    default:
                        callback.onError(new PlatformError(error));
                        break;
                }
            }
        });
    }
    /**
     * Reports success, error and dismiss separately. Any other status is ignored.
     */
    public static void showCommunity(Activity activity, final PlatformSuccessCallback callback) {
        Service.showCommunityUI(activity, new Service.IShowCommunityUICallback() {
            @Override
            public void onComplete(DismissableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch (status) {
                    case success:
                        callback.onSuccess();
                        break;
                    case error:
                        callback.onError(new PlatformError(error));
                        break;
                    case dismiss:
                        callback.onDismiss();
                        break;
                    default:
                        break;
                }
            }
        });
    }
    /**
     * Hands the verifier string returned by the SDK to onSuccess(String). Every status other than
     * success is reported as an error.
     */
    public static void authorizeToken(String token, final PlatformSuccessCallback callback) {
       Auth.authorizeToken(token, new Auth.IAuthorizeTokenCallback() {
           @Override
           public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String verifier) {
               switch (status) {
                   case success:
                       callback.onSuccess(verifier);
                       break;
                   case error:
                   default:
                       callback.onError(new PlatformError(error));
                       break;
               }
           }
       });
    }

    /**
     * Fixed value, since no market store is detected by this class.
     */
    public static String getMarketCode() {
        return "unknown";
    }

    /**
     * Skips Facebook activation when the app id is null or empty. The null check has to come
     * first, because calling equals on a null id would throw.
     */
    public static void facebookPublishInstallAsync(Context applicationContext, String FacebookAppId) {
        if (FacebookAppId != null && !FacebookAppId.equals("")) {
            AppEventsLogger.activateApp(applicationContext, FacebookAppId);
        }
    }
}
