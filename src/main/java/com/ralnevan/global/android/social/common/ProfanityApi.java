package com.ralnevan.global.android.social.common;

/**
 * The operation Profanity hands to its registered implementation.
 */
public interface ProfanityApi {
    /**
     * Receives the caller's text and callback exactly as Profanity got them.
     */
    void checkProfanity(String text, Profanity.ICheckProfanityCallback callback);
}
