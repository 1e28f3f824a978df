/*
 * Static helpers for showing user messages: a modal dialog with one or two buttons built from
 * button actions, and a toast. showModal casts the context to Activity. Each click is posted to
 * that activity's UI thread, where the dialog is dismissed and then the button's action runs.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.DialogManager;
import com.ralnevan.ww.android.util.ToastHelper;

@PublicAPI
public class RalnevanMessageManager {
    /**
     * If buttonOne is null, nothing is shown, even when buttonTwo is set. If only buttonTwo is
     * null, a one-button dialog is shown. Each label comes from the action's getMessage.
     */
    public static void showModal(Context context, String title, String text, RalnevanBankButtonAction buttonOne, RalnevanBankButtonAction buttonTwo) {
        // The cast happens before the button checks, so a non-Activity context throws
        // ClassCastException even when no dialog would be shown.
        final Activity activity = (Activity) context;
        if (buttonOne != null) {
            if (buttonTwo != null) {
                    DialogManager.getInstance().showTwoButtonDialog(context, title, text, buttonOne.getMessage(), buttonTwo.getMessage(),
                        new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, int which) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The null check guards only the dismiss; the action runs
                                        // either way.
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        buttonOne.runAction();
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, int which) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        buttonTwo.runAction();
                                    }
                                });
                            }
                        });

            } else {
                DialogManager.getInstance().showOneButtonDialog(context, title, text, buttonOne.getMessage(),
                    new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, int which) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    buttonOne.runAction();
                                }
                            });
                        }
                    });
            }
        }
    }

    /**
     * Builds the toast through ToastHelper and shows it at once.
     */
    public static void showToast(Context context, String text) {
        ToastHelper.makeText(context, text).show();
    }
}
