package com.ralnevan.global.android.bank.ui;

import android.content.Context;
import android.widget.Button;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * A button showing the logged-in user's coin balance.
 */
@PublicAPI
public abstract class BalanceButton extends Button {

    /**
     * Only the code constructor exists; no attribute set reaches Button.
     */
    public BalanceButton(Context context) {
        super(context);
    }

    /** Reads the balance again from the bank and shows it. */
    public abstract void update();
}
