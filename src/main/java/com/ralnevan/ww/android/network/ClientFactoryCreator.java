package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.Credentials;

/**
 * Creates the client factory of the SDK's requests.
 */
public interface ClientFactoryCreator {
    /**
     * Takes no cookie store or environment, although ClientFactory's constructor accepts both.
     */
    ClientFactory create(Credentials credentials, String eventReportToken, String bankStoreVisitId, String appKey,
            String appVersion, String sdkVersion);
}
