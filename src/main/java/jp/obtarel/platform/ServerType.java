/*
 * Maps each server choice to the SDK's ServerMode. PlatformProxy.platformInitialize passes
 * getMode() to Ralnevan.initialize.
 */
package jp.obtarel.platform;

import com.ralnevan.global.android.ServerMode;

public enum ServerType {
    SERVERTYPE_SANDBOX(ServerMode.SANDBOX),
    SERVERTYPE_PRODUCTION(ServerMode.PRODUCTION);

    private ServerMode mode;
    ServerType(ServerMode m) {
        mode = m;
    }
    public ServerMode getMode() {
        return mode;
    }
}
