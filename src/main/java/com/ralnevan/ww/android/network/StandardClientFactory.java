package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.Credentials;

/**
 * The SDK's client factory: no cookie store of its own, and the SDK host's environment.
 */
public class StandardClientFactory extends ClientFactory {
    public StandardClientFactory(Credentials credentials, String eventReportToken, String bankStoreVisitId, String appKey,
            String appVersion, String sdkVersion) {
        // No cookie store and no environment. ClientFactory takes the app version before the SDK
        // version.
        super(credentials, null, eventReportToken, bankStoreVisitId, appKey, appVersion, sdkVersion, null);
    }
}
