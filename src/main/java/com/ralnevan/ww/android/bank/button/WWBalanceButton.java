package com.ralnevan.ww.android.bank.button;

import android.app.Activity;
import android.view.ViewGroup;

import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * The balance button: its text is the balance the bank server answers; a failed read keeps the
 * text it had.
 */
public class WWBalanceButton extends BalanceButton {

    public WWBalanceButton(Activity activity) {
        super(activity);
    }

    /** Sizes the button (ServiceImpl passes its requested x and y as the size) and shows the balance. */
    public void initialize(int width, int height) {
        // Set here so BalanceButtonManager.show can copy this width and height into its layout
        // params.
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        update();
    }

    @Override
    public void update() {
        Balance.getCurrentBalanceDetails(0, new Balance.IGetCurrentBalanceDetailsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, int balance, String currencyName, String description, String pictureUrl) {
                // Any other status leaves the text as it was. The error is not shown.
                if (status == SimpleAPIStatus.success) {
                    setText(Integer.toString(balance));
                }
            }
        });
    }
}
