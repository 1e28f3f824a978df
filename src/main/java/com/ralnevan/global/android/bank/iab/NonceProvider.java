package com.ralnevan.global.android.bank.iab;

/**
 * Issues the nonces sent with the store's purchase-information and restore requests, and forgets
 * one again when its request could not be sent.
 */
public interface NonceProvider {
    /**
     * Pair each nonce whose request could not be sent with removeNonce.
     */
    long nextNonce();

    void removeNonce(long nonce);
}
