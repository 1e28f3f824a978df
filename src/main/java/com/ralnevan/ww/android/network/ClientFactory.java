package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.WWRalnevan;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * Makes the clients of one session. They send to the environment (the social server's base URL;
 * the SDK host's when none is given) with the session's credentials and cookie store, and carry the
 * app key, versions, analytics session id and bank store visit id as headers.
 */
public class ClientFactory extends NetworkClient {

    public ClientFactory(Credentials credentials, CookieStore cookieStore, String eventReportToken, String bankStoreVisitId,
            String appKey, String appVersion, String sdkVersion, String environment) {
        super(SIGNED);
        setCredentials(credentials);
        // With a null cookieStore, none is set here.
        if (cookieStore != null) {
            setCookieStore(cookieStore);
        }
        // Falls back to the SDK's environment only when none is given and an SDK exists. Otherwise
        // the base URL stays null.
        if (environment == null && WWRalnevan.__private.getSdk() != null) {
            environment = WWRalnevan.__private.getSdk().getEnvironment();
        }
        setBaseUrl(environment);
        // A null value adds no header, so a missing key, version or id is left out of every
        // request.
        header("X-Ralnevan-App-Key", appKey);
        header("X-Ralnevan-App-Version", appVersion);
        header("X-Ralnevan-SDK-Version", sdkVersion);
        header("X-Ralnevan-Analytics-Session-Id", eventReportToken);
        header("X-Ralnevan-Store-Visit-Id", bankStoreVisitId);
    }

    private void header(String name, String value) {
        if (value != null) {
            setHeader(name, value);
        }
    }
}
