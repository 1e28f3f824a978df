/*
 * Default ClientFactoryCreator: each create call builds a fresh StandardClientFactory and passes
 * it the credentials, event-report token, bank store visit id, app key, app version and SDK
 * version unchanged.
 */
package com.ralnevan.global.android;

import com.ralnevan.ww.android.network.ClientFactory;
import com.ralnevan.ww.android.network.ClientFactoryCreator;
import com.ralnevan.ww.android.network.StandardClientFactory;
import com.ralnevan.ww.android.network.util.Credentials;

final class DefaultClientFactory implements ClientFactoryCreator {

    @Override
    public ClientFactory create(Credentials credentials, String eventReportToken, String bankStoreVisitId, String appKey, String appVersion, String sdkVersion) {
        return new StandardClientFactory(credentials, eventReportToken, bankStoreVisitId, appKey, appVersion, sdkVersion);
    }

}
