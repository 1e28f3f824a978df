package com.ralnevan.ww.android;

/**
 * The app's settings as initialize is given them. The app id is the consumer key (the id the
 * signed and basic-auth requests present with the app key), and the environment is the social
 * server's base URL.
 */
public class AppConfig implements SdkHost {
    private String appKey;
    private String appVersion;
    private String socialServerUrl;
    private String bankServerUrl;
    private String consumerKey;
    /**
     * Kept beside consumerKey. Both are set from the app's settings.
     */
    private String consumerSecret;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSocialServerUrl() {
        return socialServerUrl;
    }

    public void setSocialServerUrl(String socialServerUrl) {
        this.socialServerUrl = socialServerUrl;
    }

    public String getBankServerUrl() {
        return bankServerUrl;
    }

    public void setBankServerUrl(String bankServerUrl) {
        this.bankServerUrl = bankServerUrl;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    /**
     * The app id is the consumer key itself, so setConsumerKey changes both values.
     */
    public String getAppId() {
        return consumerKey;
    }

    /**
     * The environment is the social server URL and has no field of its own, so setSocialServerUrl
     * changes both.
     */
    public String getEnvironment() {
        return socialServerUrl;
    }
}
