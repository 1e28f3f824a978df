package com.ralnevan.global.android.bank;

/**
 * A button of a bank message: its text and what a click does.
 */
public class RalnevanBankButtonAction {

    public interface IOnButtonClickAction {
        public void onButtonClicked();
    }

    private final String message;
    private final IOnButtonClickAction action;

    /**
     * action may be null; runAction then does nothing.
     */
    public RalnevanBankButtonAction(String message, IOnButtonClickAction action) {
        this.message = message;
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Runs on the caller's thread.
     */
    public void runAction() {
        if (action != null) {
            action.onButtonClicked();
        }
    }
}
