/*
 * A shared factory for the SDK's bank and message dialogs. The progress and confirm dialogs are
 * only built, so the caller shows and dismisses them. The one-button and two-button dialogs are
 * shown at once. Each dialog is set non-cancelable, so the back key doesn't close it; a button or
 * the caller must.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;

/**
 * Builds and shows the bank's dialogs. The texts are string resources; the confirm message has the
 * placeholders __item__, __quantity__, __price__ (unit price times quantity) and __balance__.
 */
public class DialogManager {
    private static final DialogManager instance = new DialogManager();

    public static DialogManager getInstance() {
        return instance;
    }

    /** A progress dialog that can't be cancelled; it is created, not shown. */
    public ProgressDialog createProgressDialog(Activity activity) {
        // An indeterminate spinner with the processing text; since back can't close it, the caller
        // must dismiss it.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(RalnevanResource.getString("ralnevan_debit_processing"));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /** The purchase confirmation: item, quantity, total price and balance, with OK and Cancel. */
    public AlertDialog createConfirmDialog(Activity activity, BillingItem billingItem, ItemData itemData, int balance,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Each placeholder is replaced wherever it occurs. The price is the item's unit price
        // times the quantity, so a unit price of 120 and a quantity of 3 give __price__ 360. The
        // balance is shown as passed in.
        String message = RalnevanResource.getString("ralnevan_debit_confirm_message")
                .replace("__item__", itemData.getName())
                .replace("__quantity__", String.valueOf(billingItem.getQuantity()))
                .replace("__price__", String.valueOf(itemData.getPrice() * billingItem.getQuantity()))
                .replace("__balance__", String.valueOf(balance));
        return new AlertDialog.Builder(activity)
                .setTitle(RalnevanResource.getString("ralnevan_debit_confirm_title"))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(RalnevanResource.getString("ralnevan_ok"), okListener)
                .setNegativeButton(RalnevanResource.getString("ralnevan_cancel"), cancelListener)
                .create();
    }
    /**
     * buttonOne is the positive button and buttonTwo the negative one. Tapping either button
     * closes the dialog, even when its listener is null.
     */
    public void showTwoButtonDialog(Context context, String title, String message, String buttonOne, String buttonTwo,
            DialogInterface.OnClickListener listenerOne, DialogInterface.OnClickListener listenerTwo) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonOne, listenerOne)
                .setNegativeButton(buttonTwo, listenerTwo)
                .show();
    }

    /**
     * The dialog is shown at once, and because it is non-cancelable its single button is the only
     * way to close it.
     */
    public void showOneButtonDialog(Context context, String title, String message, String buttonOne,
            DialogInterface.OnClickListener listenerOne) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonOne, listenerOne)
                .show();
    }
}
