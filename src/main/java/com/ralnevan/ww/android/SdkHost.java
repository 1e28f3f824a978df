package com.ralnevan.ww.android;

/**
 * What the SDK's session handling needs of the app: its ids and the environment (the social
 * server's base URL).
 */
public interface SdkHost {
    String getAppId();

    String getAppKey();

    /**
     * A base URL, not a name.
     */
    String getEnvironment();
}
