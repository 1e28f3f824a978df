package com.ralnevan.ww.android.network;

/**
 * A client factory with no session of its own, used for the factories it creates (see
 * NetworkClient.create with the session's values).
 */
public class ClientFactoryFactory extends ClientFactory {
    public ClientFactoryFactory() {
        // All null: no cookie store and no headers, and the base URL is the SDK's environment when
        // an SDK exists.
        super(null, null, null, null, null, null, null, null);
    }
}
