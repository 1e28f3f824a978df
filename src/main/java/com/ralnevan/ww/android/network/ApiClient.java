package com.ralnevan.ww.android.network;

/**
 * A client made by a NetworkClient for one kind of request.
 */
public class ApiClient extends NetworkClient {
    /**
     * Package-private: only code in this package can make one, from a template client and a kind.
     */
    ApiClient(NetworkClient template, int kind) {
        super(template, kind);
    }
}
