package com.ralnevan.global.android;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The server environment the SDK talks to. Each server's address is a setting: the string resource
 * {@code ralnevan_server_<server>_<mode>} (res/values/servers.xml).
 */
@PublicAPI
public enum ServerMode {
    SANDBOX,
    SANDBOX_STAGING,
    PRODUCTION_STAGING,
    PRODUCTION;

    /** The social server's base URL. */
    public String getSocialServerUrl() {
        return RalnevanResource.getString(settingName("social"));
    }

    /** The bank server's base URL. */
    public String getBankServerUrl() {
        return RalnevanResource.getString(settingName("bank"));
    }

    /** The assets server's host[:port][/path], without a scheme. */
    public String getAssetsServerUrl() {
        return RalnevanResource.getString(settingName("assets"));
    }

    /** The web screens' host[:port], without a scheme. */
    public String getWebviewUrl(Context context) {
        // Uses the given context instead of the stored one, so it works before
        // RalnevanResource.setContext.
        return context.getString(RalnevanResource.getIdentifier(context, settingName("webview"), "string"));
    }

    private String settingName(String server) {
        // name() is the constant's name: BANK lookups in SANDBOX use
        // "ralnevan_server_bank_SANDBOX". Renaming a constant therefore renames its setting.
        return "ralnevan_server_" + server + "_" + name();
    }
}
