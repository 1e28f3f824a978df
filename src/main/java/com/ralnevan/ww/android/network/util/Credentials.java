package com.ralnevan.ww.android.network.util;

import java.io.Serializable;

/**
 * The app's consumer key and secret and the logged-in user's tokens, id, nickname and cookie.
 * CacheManager stores it as a whole; a value counts as present when it is neither null nor empty.
 */
public class Credentials implements Serializable, Cloneable {
    /**
     * Fixed, so a serialized copy still reads after compatible field changes. Renaming or removing
     * a field loses its stored value.
     */
    private static final long serialVersionUID = 1L;

    private String consumerKey;
    private String consumerSecret;
    private String authToken;
    private String oauthToken;
    private String oauthTokenSecret;
    private String oauth2Token;
    private String userId;
    private String userNickname;
    private String cookie;

    /**
     * An empty string counts as absent, like null.
     */
    private static boolean has(String value) {
        return value != null && value.length() > 0;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public boolean hasConsumerKey() {
        return has(consumerKey);
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public boolean hasConsumerSecret() {
        return has(consumerSecret);
    }

    public String getAuthToken() {
        return authToken;
    }
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean hasAuthToken() {
        return has(authToken);
    }
    public String getOAuthToken() {
        return oauthToken;
    }

    public void setOAuthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public boolean hasOAuthToken() {
        return has(oauthToken);
    }

    public String getOAuthTokenSecret() {
        return oauthTokenSecret;
    }

    public void setOAuthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public String getOAuth2Token() {
        return oauth2Token;
    }

    public void setOAuth2Token(String oauth2Token) {
        this.oauth2Token = oauth2Token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Clears what a login gives (OAuth tokens and cookie); the auth token stays, since a login
     * with the existing session sends it.
     */
    public void clearLoginTokens() {
        // The consumer key and secret, the user id and the nickname are kept.
        oauthToken = null;
        oauthTokenSecret = null;
        oauth2Token = null;
        cookie = null;
    }

    /**
     * Clears every token, the auth token included (logout).
     */
    public void clearTokens() {
        clearLoginTokens();
        // The auth token is cleared last. The user id, the nickname and the consumer key and
        // secret still remain.
        authToken = null;
    }

    @Override
    public Credentials clone() {
        try {
            // A field-by-field copy. The fields are immutable strings, so the copy changes
            // independently of the original.
            return (Credentials) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class is Cloneable.
            throw new AssertionError(e);
        }
    }
}
