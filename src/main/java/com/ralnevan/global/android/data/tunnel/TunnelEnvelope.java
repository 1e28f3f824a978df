package com.ralnevan.global.android.data.tunnel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a tunnel payload under its type name, e.g. {"Game":{...}}.
 */
public final class TunnelEnvelope {
    public static String wrap(String type, JSONObject payload) {
        try {
            // A null payload gives "{}", since put drops the key. A null type makes put throw, and
            // that is rethrown unchecked.
            return new JSONObject().put(type, payload).toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
