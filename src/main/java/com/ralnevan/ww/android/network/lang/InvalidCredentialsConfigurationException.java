package com.ralnevan.ww.android.network.lang;

/**
 * A client was asked for a kind of request its credentials cannot sign (e.g. no consumer key or
 * secret for a signed request).
 */
public class InvalidCredentialsConfigurationException extends Exception {
    /**
     * Fixed, so serialized instances stay readable across compatible changes.
     */
    private static final long serialVersionUID = 1L;

    public InvalidCredentialsConfigurationException(String message) {
        super(message);
    }
}
