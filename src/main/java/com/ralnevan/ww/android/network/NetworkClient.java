package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * A request sender that also makes new clients of a given kind (RequestSender.SIGNED or BASIC_AUTH)
 * with its own URL, cookie store, headers and credentials. newClient makes them; create and
 * createClient are its other names.
 */
public class NetworkClient extends RequestSender {

    NetworkClient(int kind) {
        super(kind);
    }

    NetworkClient(NetworkClient template, int kind) {
        super(template, kind);
    }

    /**
     * @throws InvalidCredentialsConfigurationException for a signed client without the consumer key
     *         and secret
     */
    public ApiClient newClient(int kind) throws InvalidCredentialsConfigurationException {
        Credentials credentials = getCredentials();
        // Only signed clients need the consumer key and secret. A basic-auth client is made even
        // with no credentials at all.
        if (kind == SIGNED && (credentials == null || !credentials.hasConsumerKey() || !credentials.hasConsumerSecret())) {
            throw new InvalidCredentialsConfigurationException("Signed requests need the consumer key and secret");
        }
        // The new client takes this client's credentials object itself, not a copy.
        return new ApiClient(this, kind);
    }

    public ApiClient create(int kind) throws InvalidCredentialsConfigurationException {
        return newClient(kind);
    }

    public ApiClient createClient(int kind) throws InvalidCredentialsConfigurationException {
        return newClient(kind);
    }

    /**
     * A factory for the given session: credentials, cookie store, analytics session id, bank store
     * visit id, app key, environment (the server's base URL) and SDK version.
     */
    public ClientFactory create(Credentials credentials, CookieStore cookieStore, String eventReportToken,
            String bankStoreVisitId, String appKey, String environment, String sdkVersion) {
        // The app version slot gets null, and the environment goes in the last slot, after the SDK
        // version.
        return new ClientFactory(credentials, cookieStore, eventReportToken, bankStoreVisitId, appKey, null, sdkVersion, environment);
    }
}
