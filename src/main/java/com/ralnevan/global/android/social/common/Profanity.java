package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * The social server's profanity check of a text. Its implementation, ProfanityImpl, registers
 * itself from its static block; this class loads it first.
 */
@PublicAPI
public class Profanity {
    /**
     * Set only through register; the last implementation registered serves every check.
     */
    private static ProfanityApi impl;

    static {
        try {
            // Loading ProfanityImpl runs its static block, which calls register. If the class is
            // missing, initializing Profanity itself fails.
            Class.forName("com.ralnevan.global.android.social.common.ProfanityImpl");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(ProfanityApi profanityImpl) {
        impl = profanityImpl;
    }

    /** isValid is true for a text without profanity. */
    @PublicAPI
    public interface ICheckProfanityCallback {
        void onComplete(SimpleAPIStatus status, Error error, boolean isValid);
    }

    public static void checkProfanity(String text, ICheckProfanityCallback callback) {
        // The text and callback are passed through unchanged to the registered implementation.
        impl.checkProfanity(text, callback);
    }
}
