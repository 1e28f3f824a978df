package com.ralnevan.global.android.config;

import com.ralnevan.global.android.RalnevanImpl;

/**
 * The servers of the initialized SDK: the social server's base URL (also the API endpoint) and the
 * app's consumer key.
 */
public class ServerConfig {

    /**
     * Not cached: each call reads the current RalnevanImpl app config.
     */
    public static String getBaseUrl() {
        return RalnevanImpl.getInstance().getAppConfig().getSocialServerUrl();
    }
    public static String getConsumerKey() {
        return RalnevanImpl.getInstance().getAppConfig().getConsumerKey();
    }
}
