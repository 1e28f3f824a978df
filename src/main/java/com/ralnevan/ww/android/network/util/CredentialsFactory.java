package com.ralnevan.ww.android.network.util;

/**
 * Builds credentials for the kinds of authentication a client sends.
 */
public final class CredentialsFactory {
    /**
     * Credentials for HTTP basic authentication: the user name and password travel as the consumer
     * key and secret.
     */
    public static Credentials createBasicAuth(String username, String password) {
        // No tokens are set, so hasOAuthToken is false for these credentials.
        Credentials credentials = new Credentials();
        credentials.setConsumerKey(username);
        credentials.setConsumerSecret(password);
        return credentials;
    }
}
