package com.ralnevan.ww.android.bank.iab;

/**
 * The outcome of one billing step: the store's response code (0 success, 1 cancelled by the
 * user, 3 billing unavailable, 6 error, 8 item not owned) and a message for logs.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        // Success is exactly RESPONSE_OK. Every other code, a user cancel included, counts as a
        // failure, so a caller that treats cancels apart must check getResponse.
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
