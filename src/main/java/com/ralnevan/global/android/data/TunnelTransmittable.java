package com.ralnevan.global.android.data;

import org.json.JSONObject;

/**
 * A data object that crosses the tunnel: it writes itself as an enveloped JSON string and reads
 * itself back from the tunnel's JSON object.
 */
public interface TunnelTransmittable {
    /**
     * The string is enveloped for the tunnel, so it is not the object's plain JSON.
     */
    String toJsonStringForTunnel();

    /**
     * Fills this object in place rather than returning a new one.
     */
    void updateWithJsonObjectFromTunnel(JSONObject jsonObject);
}
