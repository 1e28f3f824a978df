/*
 * Holds the static state for one web dialog at a time. show opens a WebDialog for an action,
 * stores the caller's StatusCallback and posts a visible notification. handleResult turns the
 * page's result map into a status and an error, hands them to that callback, then clears the state
 * and posts a hidden notification. The running flag gates both show and onActivityResult; the
 * latter forwards activity results to the listener set by setResultListener while a dialog is up.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.ui.UIVisibleNotification;

import java.util.HashMap;

public class RalnevanWebManager {

    private static final String TAG = RalnevanWebManager.class.getSimpleName();

    /**
     * Set on the UI thread in show and cleared only by handleResult, so every path that closes
     * the dialog must go through handleResult or later calls are refused.
     */
    private static boolean running = false;

    private static StatusCallback statusCallback;
    private static ActivityResultListener resultListener;

    public enum Action {
        TEST, PROMOTION, LOGIN, LOGOUT, USER_UPGRADE, BANK, DEBIT, PROFILE, COMMUNITY;

        /**
         * Maps each constant to the path segment WebDialog.show places after the host, e.g.
         * USER_UPGRADE gives userUpgrade and TEST gives nativeTest. Each of the nine constants has
         * its own mapping, so none of them reaches the empty fallback.
         */
        static String getValue(Action action) {
            return action.equals(TEST) ? "nativeTest"
                    : action.equals(PROMOTION) ? "promotion"
                            : action.equals(LOGOUT) ? "logout"
                                    : action.equals(LOGIN) ? "login" : action
                                            .equals(DEBIT) ? "debit" : action
                                            .equals(USER_UPGRADE) ? "userUpgrade"
                                            : action.equals(BANK) ? "bank"
                                                    : action.equals(PROFILE) ? "profile"
                                                            : action.equals(COMMUNITY) ? "community"
                                                                    : "";
        }
    }

    interface ActivityResultListener {
        public void onActivityResult(int requestCode, int resultCode, Intent results);
    }

    public static boolean isRunning() {
        return running;
    }

    public static synchronized void show(final Activity activity, final Action action,
            final HashMap<String, String> params, final StatusCallback callback) {
        // A second request while a dialog is up is refused. The caller, if there is one, gets an
        // error status with UI_ACTIVITY_ALREADY_SHOWING and no result map.
        if (running) {
            Logger.debug(TAG, "Already RalnevanWeb instance is running.");
            if (callback != null) {
                Logger.error(TAG, "Arealdy running Ralnevan UI.");
                com.ralnevan.global.android.lang.Error e =
                        new com.ralnevan.global.android.lang.Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING);
                callback.onStatus(DismissableAPIStatus.error, e, null);
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public final void run() {
                // A finishing activity cannot host the dialog, so the caller gets UNKNOWN_ERROR
                // and running stays false.
                if (!activity.isFinishing()) {
                    running = true;
                    UIVisibleNotification notification =
                            (UIVisibleNotification) Notification.__private.create("RalnevanUIVisible");
                    notification.setVisible(true);
                    NotificationCenter.__private.getInstance().postNotification(notification);
                    // Stored before the dialog's show runs, because the encoding-failure path in
                    // show already calls handleResult and needs the callback in place.
                    RalnevanWebManager.statusCallback = callback;
                    new WebDialog(activity, action, params).show();
                } else {
                    com.ralnevan.global.android.lang.Error e =
                            new com.ralnevan.global.android.lang.Error(
                                    com.ralnevan.global.android.lang.ErrorMap.UNKNOWN_ERROR);
                    if (callback != null) {
                        callback.onStatus(DismissableAPIStatus.error, e, null);
                    }
                }
            }
        });
    }

    public static synchronized void handleResult(HashMap<String, String> result) {
        com.ralnevan.global.android.lang.Error err = null;
        DismissableAPIStatus status = null;

        // Mapping examples: {status=success} gives success with no error; {status=dismiss} gives
        // dismiss; an unknown status such as ok gives a null status and a null error; a missing
        // status gives error with INVALID_URL_RESPONSE; a null map gives error with UNKNOWN_ERROR.
        if (result != null) {
            String resultStatus = result.get("status");
            if (resultStatus != null) {
                status =
                        resultStatus.equals("success") ? DismissableAPIStatus.success
                                : resultStatus.equals("dismiss") ? DismissableAPIStatus.dismiss
                                        : resultStatus.equals("error") ? DismissableAPIStatus.error
                                                : null;
            } else {
                status = DismissableAPIStatus.error;
                err = new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_URL_RESPONSE);
            }
            // A non-empty error entry forces status error whatever the status entry said, and its
            // code is checked against every ErrorMap code.
            String errMsg = result.get("error");
            if (errMsg != null && !"".equals(errMsg)) {
                // A non-numeric code is taken as UNKNOWN_ERROR.
                int errCode = ErrorMap.UNKNOWN_ERROR.getCode();
                try {
                    errCode = Integer.parseInt(errMsg);
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "Unexpected error code from the page: " + errMsg);
                }
                for (ErrorMap errorMap : ErrorMap.values()) {
                    if (errorMap.getCode() == errCode) {
                        err = new com.ralnevan.global.android.lang.Error(errorMap);
                    }
                }
                // When a numeric code matches no entry, an earlier INVALID_URL_RESPONSE is kept;
                // otherwise UNKNOWN_ERROR is used. A non-numeric code such as abc lands on
                // whichever entry holds UNKNOWN_ERROR's own code.
                err = err == null ? new com.ralnevan.global.android.lang.Error(
                        ErrorMap.UNKNOWN_ERROR) : err;
                status = DismissableAPIStatus.error;
            }
        } else {
            err = new com.ralnevan.global.android.lang.Error(ErrorMap.UNKNOWN_ERROR);
            status = DismissableAPIStatus.error;
        }

        // running is still true while onStatus runs, so a show call made from inside the callback
        // is refused. The callback is cleared afterwards, so a later result does not reach this
        // caller again.
        if (statusCallback != null) {
            statusCallback.onStatus(status, err, result);
        }
        statusCallback = null;
        running = false;
        UIVisibleNotification notification =
                (UIVisibleNotification) Notification.__private.create("RalnevanUIVisible");
        notification.setVisible(false);
        NotificationCenter.__private.getInstance().postNotification(notification);
    }

    public interface StatusCallback {
        abstract public void onStatus(com.ralnevan.global.android.lang.DismissableAPIStatus status,
                com.ralnevan.global.android.lang.Error error, HashMap<String, String> result);
    }

    /**
     * Returns true whenever a dialog is running, even when no listener is set.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent resultData) {
        boolean executed = false;
        if (running) {
            if (resultListener != null) {
                resultListener.onActivityResult(requestCode, resultCode, resultData);
            }
            executed = true;
        }
        return executed;
    }

    /**
     * Package-private; nothing here clears the listener, so it stays set across dialogs until it
     * is replaced.
     */
    static void setResultListener(ActivityResultListener callback) {
        resultListener = callback;
    }
}
