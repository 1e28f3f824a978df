/*
 * Holds a Facebook user's profile fields and converts them to and from JSON using the keys in
 * Field. The same keys serve both plain JSON and the tunnel, whose outgoing string is the toJson
 * object wrapped under the name FacebookUser.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelEnvelope;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class FacebookUser extends UserData implements TunnelTransmittable {

    public enum Field {
        UID("uid"),
        USERNAME("username"),
        NAME("name"),
        EMAIL("email"),
        PICTURE("picture");

        private String mKey;

        Field(String key) {
            mKey = key;
        }

        public final String getKey() {
            return mKey;
        }
    }

    public void setFromJson(JSONObject json) {
        // optString returns an empty string for a missing key, so absent fields overwrite earlier
        // values with empty text rather than keeping them.
        setUid(json.optString(Field.UID.getKey()));
        setUsername(json.optString(Field.USERNAME.getKey()));
        setName(json.optString(Field.NAME.getKey()));
        setEmail(json.optString(Field.EMAIL.getKey()));
        setPicture(json.optString(Field.PICTURE.getKey()));
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // A null getter value leaves that key out, since JSONObject.put with null removes the
            // mapping.
            obj.put(Field.UID.getKey(), getUid());
            obj.put(Field.USERNAME.getKey(), getUsername());
            obj.put(Field.NAME.getKey(), getName());
            obj.put(Field.EMAIL.getKey(), getEmail());
            obj.put(Field.PICTURE.getKey(), getPicture());
            return obj;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelEnvelope.wrap("FacebookUser", this.toJson());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        this.setFromJson(jsonObject);
    }
}
