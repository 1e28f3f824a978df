package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API client (com.google.android.gms.common.api.GoogleApiClient):
 * no Play services behind it, only whether it is connected.
 */
public class GoogleApiClient {
    private boolean connected;

    public void connect() {
        // Connected at once, where the real client connects asynchronously and reports through
        // callbacks.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
