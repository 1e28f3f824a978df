package com.ralnevan.global.android.social.util;

/**
 * An argument or setting the SDK cannot use (e.g. an unknown server mode). Unchecked.
 */
public class InvalidParameterException extends RuntimeException {
    /**
     * Fixed so that serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it reaches callers without being declared.
     */
    public InvalidParameterException(String message) {
        super(message);
    }
}
