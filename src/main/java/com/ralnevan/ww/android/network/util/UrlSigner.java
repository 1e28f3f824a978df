package com.ralnevan.ww.android.network.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the URLs of the social server's endpoints and signs requests with OAuth 1.0 (HMAC-SHA1):
 * the consumer key given here (or the credentials' when none is), the credentials' consumer secret,
 * and the user's OAuth token and secret when there is one. A signer for an endpoint puts the app
 * key and the endpoint after the client's base URL: {@code <base>/<appKey>/<endpoint>/<path>}.
 */
public class UrlSigner {
    /**
     * One generator serves all signers. SecureRandom can be shared between threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String consumerKey;
    private final String appKey;
    private final String endpoint;

    UrlSigner(String consumerKey, String appKey, String endpoint) {
        this.consumerKey = consumerKey;
        this.appKey = appKey;
        this.endpoint = endpoint;
    }

    /** Signs requests to {@code <base>/<appKey>/<path>}. */
    public static UrlSigner create(String consumerKey, String appKey) {
        return new UrlSigner(consumerKey, appKey, null);
    }

    /**
     * The app id is the consumer key the request is signed with.
     */
    public static UrlSigner signSession(String appId, String appKey) {
        return new UrlSigner(appId, appKey, "session");
    }

    public static UrlSigner signRegistration(String appId, String appKey) {
        return new UrlSigner(appId, appKey, "users");
    }

    public static UrlSigner signValidation(String appId, String appKey) {
        return new UrlSigner(appId, appKey, "users/validate");
    }

    public static UrlSigner signPasswordReset(String appId, String appKey) {
        return new UrlSigner(appId, appKey, "password_reset");
    }

    public static String getUsersUrl(String baseUrl, String appKey) {
        return UrlUtil.buildUrl(baseUrl, appKey, "users");
    }
    public static String getGuestUpgradeUrl(String baseUrl, String appKey) {
        return UrlUtil.buildUrl(baseUrl, appKey, "users/guest_upgrade");
    }

    public static String getSocialEmailCheckUrl(String baseUrl, String appKey) {
        return UrlUtil.buildUrl(baseUrl, appKey, "users/social_email_check");
    }

    public static String getBadgesUrl(String baseUrl, String appKey) {
        return UrlUtil.buildUrl(baseUrl, appKey, "badges");
    }

    public static String getAvatarUploadUrl(String baseUrl, String appKey) {
        return UrlUtil.buildUrl(baseUrl, appKey, "avatars");
    }

    /** The request's URL (without its query) under this signer's endpoint. */
    public String buildUrl(String baseUrl, String path) {
        return UrlUtil.buildUrl(baseUrl, appKey, endpoint, path);
    }

    /**
     * The Authorization header value for a request; params are its query and form parameters.
     */
    public String authorization(String method, String url, List<? extends NameValuePair> params, Credentials credentials) {
        List<NameValuePair> oauth = new ArrayList<NameValuePair>();
        // This signer's key wins. The credentials' key is used only when this signer has none.
        oauth.add(new BasicNameValuePair("oauth_consumer_key", consumerKey != null ? consumerKey : credentials.getConsumerKey()));
        // The nonce and the timestamp (in seconds) change on every call, so two headers for the
        // same request differ.
        oauth.add(new BasicNameValuePair("oauth_nonce", Long.toHexString(RANDOM.nextLong())));
        oauth.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
        oauth.add(new BasicNameValuePair("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000)));
        // Without a user token the request is signed by the consumer alone.
        if (credentials.hasOAuthToken()) {
            oauth.add(new BasicNameValuePair("oauth_token", credentials.getOAuthToken()));
        }
        oauth.add(new BasicNameValuePair("oauth_version", "1.0"));

        // The request's parameters and the OAuth ones make up the signed set, without the
        // signature itself.
        List<NameValuePair> all = new ArrayList<NameValuePair>(params);
        all.addAll(oauth);
        oauth.add(new BasicNameValuePair("oauth_signature",
                signature(method, url, all, credentials.getConsumerSecret(), credentials.getOAuthTokenSecret())));

        StringBuilder header = new StringBuilder("OAuth ");
        for (NameValuePair pair : oauth) {
            // "OAuth " is six characters, so only the first pair has no comma before it. Only
            // OAuth parameters appear in the header; the request's own stay in the query or body.
            header.append(header.length() > 6 ? ", " : "").append(encode(pair.getName())).append("=\"")
                    .append(encode(pair.getValue())).append('"');
        }
        return header.toString();
    }

    /**
     * The OAuth 1.0 HMAC-SHA1 signature (RFC 5849, 3.4): the method, the URL without its query and
     * the sorted, encoded parameters, keyed by the consumer secret and the token secret.
     */
    static String signature(String method, String url, List<? extends NameValuePair> params, String consumerSecret, String tokenSecret) {
        List<String> pairs = new ArrayList<String>();
        for (NameValuePair pair : params) {
            pairs.add(encode(pair.getName()) + "=" + encode(pair.getValue()));
        }
        // Sorted after encoding. For example b=2 and a=1 give a=1&b=2.
        Collections.sort(pairs);
        StringBuilder normalized = new StringBuilder();
        for (String pair : pairs) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(pair);
        }
        // The URL is encoded as given, so it must not carry its query; those parameters belong in
        // params.
        String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
        // A null token secret encodes as empty, so secret "cs" with no token gives the key "cs&".
        String key = encode(consumerSecret) + "&" + encode(tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            // NO_WRAP keeps the signature on one line for the header.
            return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // HmacSHA1 and UTF-8 are always available, so neither exception is expected.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding; null is the empty string. */
    static String encode(String value) {
        try {
            // URLEncoder does form encoding; the replacements turn it into RFC 3986, so "a b*~"
            // gives "a%20b%2A~". A literal plus is already %2B at this point, so only spaces
            // become %20.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
