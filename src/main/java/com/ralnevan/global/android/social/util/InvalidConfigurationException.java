package com.ralnevan.global.android.social.util;

/**
 * The SDK is configured so that a component cannot be built (e.g. missing consumer key or secret).
 */
public class InvalidConfigurationException extends Exception {
    /**
     * Fixed so that serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must declare it or handle it.
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
