/*
 * Adds an Authorization header to each request and, when a signer is set, builds the request URL
 * under the signer's endpoint. The kind is fixed at construction, while the credentials and signer
 * can be replaced at any time. A copy made from a template shares the template's credentials
 * object but not its signer.
 */
package com.ralnevan.ww.android.network;

import android.util.Base64;

import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.UrlSigner;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * An HttpClient that authenticates its requests with its credentials: kind 1 signs them with OAuth
 * 1.0, kind 2 sends the consumer key and secret as HTTP basic authentication. A signer, when set,
 * also builds the request's URL under its endpoint.
 */
public class RequestSender extends HttpClient {
    public static final int SIGNED = 1;
    public static final int BASIC_AUTH = 2;

    /**
     * Values other than SIGNED and BASIC_AUTH get no Authorization header.
     */
    private final int kind;
    private Credentials credentials;
    private UrlSigner signer;

    RequestSender(int kind) {
        this.kind = kind;
    }

    RequestSender(RequestSender template, int kind) {
        super(template);
        this.kind = kind;
        // The same Credentials reference is shared, so later token changes show in both senders.
        this.credentials = template.credentials;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
    public void setSigner(UrlSigner signer) {
        this.signer = signer;
    }

    @Override
    protected String resolveUrl(HttpRequest request) {
        return signer != null ? signer.buildUrl(getBaseUrl(), request.getPath()) : super.resolveUrl(request);
    }

    @Override
    protected Header authorize(HttpRequest request, String url) {
        // Without credentials the request goes out with no header.
        if (credentials == null) {
            return null;
        }
        if (kind == SIGNED) {
            // Without a signer, one with a null consumer key is used, so the credentials' own
            // consumer key is sent.
            UrlSigner urlSigner = signer != null ? signer : UrlSigner.create(null, null);
            return new BasicHeader("Authorization", urlSigner.authorization(request.getMethod(), url, signedParams(request), credentials));
        }
        if (kind == BASIC_AUTH) {
            // For key "k" and secret "s", "k:s" encodes to "azpz". NO_WRAP keeps the header value
            // on one line.
            String userPassword = credentials.getConsumerKey() + ":" + credentials.getConsumerSecret();
            return new BasicHeader("Authorization", "Basic " + Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP));
        }
        return null;
    }
}
