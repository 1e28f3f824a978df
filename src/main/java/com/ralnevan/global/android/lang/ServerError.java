package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * An error reported by a server: its code is the server's own (e.g. 106, 117), not an ErrorMap code.
 */
@PublicAPI
public class ServerError extends Error {
    /**
     * The server's code is used as given. getLocalizedDescription still looks up
     * ralnevan_error_<code> for it.
     */
    public ServerError(int code, String description) {
        super(code, description, null);
    }
}
