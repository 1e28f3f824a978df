/*
 * Holds a reward campaign: an id, a redemption count, three int fields for start, end and expiry,
 * a payload string and a list of RewardCampaignCode. It converts to and from JSON under the keys
 * in Field. setFromJson builds a fresh code list from the "codes" array and hands each entry to
 * RewardCampaignCode.setFromJson. toJson and toJsonStringForTunnel both iterate that list, so it
 * must be non-null before either is called. The tunnel form differs from toJson only in its codes
 * array, and the whole object is wrapped under the name "RewardCampaign".
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelEnvelope;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class RewardCampaign implements TunnelTransmittable {
    public static enum Field {
        UID("uid"),
        REDEMPTIONS("redemptions"),
        STARTS_AT("starts_at"),
        ENDS_AT("ends_at"),
        EXPIRES_AT("expires_at"),
        PAYLOAD("payload"),
        CODES("codes");

        private String mKey;

        private Field(String key) {
            mKey = key;
        }

        public final String getKey() {
            return mKey;
        }
    }

    private String uid = null;
    private int redemptions = 0;
    private int startsAt = 0;
    private int endsAt = 0;
    private int expiresAt = 0;
    private String payload = null;
    private List<RewardCampaignCode> codes = null;

    public String getUid() {
        return uid;
    }

    public void setUid(String id) {
        uid = id;
    }

    /**
     * getId and setId are aliases that read and write the same uid field as getUid and setUid.
     */
    public String getId() {
        return uid;
    }

    public void setId(String id) {
        uid = id;
    }

    public int getRedemptions() {
        return redemptions;
    }

    public void setRedemptions(int redemptions) {
        this.redemptions = redemptions;
    }

    public int getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(int startsAt) {
        this.startsAt = startsAt;
    }

    public int getEndsAt() {
        return endsAt;
    }

    public void setEndsAt(int endsAt) {
        this.endsAt = endsAt;
    }

    public int getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(int expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public List<RewardCampaignCode> getCodes() {
        return codes;
    }

    public void setCodes(List<RewardCampaignCode> codes) {
        this.codes = codes;
    }

    /**
     * Here optString returns "" and optInt returns 0 for missing keys. After a read, uid and
     * payload are therefore never null, unlike the null defaults of a new instance.
     */
    public void setFromJson(JSONObject data) {
        uid = data.optString(Field.UID.getKey());
        redemptions = data.optInt(Field.REDEMPTIONS.getKey());
        startsAt = data.optInt(Field.STARTS_AT.getKey());
        endsAt = data.optInt(Field.ENDS_AT.getKey());
        expiresAt = data.optInt(Field.EXPIRES_AT.getKey());
        payload = data.optString(Field.PAYLOAD.getKey());
        // The list is replaced on every read, even when "codes" is missing or not an array.
        // Earlier codes are dropped, and the list is never null afterwards.
        codes = new ArrayList<RewardCampaignCode>();
        JSONArray jsonCodes = data.optJSONArray(Field.CODES.getKey());
        if (jsonCodes != null) {
            try {
                for (int i = 0; i < jsonCodes.length(); i++) {
                    JSONObject jObj = jsonCodes.getJSONObject(i);
                    // Copies each entry's "code" into its "uid" key, overwriting any uid it had,
                    // so {"code": "ABC"} is read as a code whose uid is also "ABC". This changes
                    // the caller's JSON, and an entry without "code" makes get throw.
                    jObj.put(Field.UID.getKey(), jObj.get("code"));
                    RewardCampaignCode code = new RewardCampaignCode();
                    // getJSONObject(i) returns the same object that was just changed, so
                    // RewardCampaignCode.setFromJson sees the copied uid.
                    code.setFromJson(jsonCodes.getJSONObject(i));
                    codes.add(code);
                }
            } catch (JSONException e) {
                // A bad entry aborts the read with an unchecked exception. By then the scalar
                // fields and the codes added so far have already been overwritten.
                throw new RuntimeException(e);
            }
        }
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        
        try {
            // Putting a null uid or payload removes the key, so those values are left out rather
            // than written as JSON null.
            data.put(Field.UID.getKey(), uid);
            data.put(Field.REDEMPTIONS.getKey(), redemptions);
            data.put(Field.STARTS_AT.getKey(), startsAt);
            data.put(Field.ENDS_AT.getKey(), endsAt);
            data.put(Field.EXPIRES_AT.getKey(), expiresAt);
            data.put(Field.PAYLOAD.getKey(), payload);
    
            JSONArray jsonCodes = new JSONArray();
            for (RewardCampaignCode code : codes) {
                jsonCodes.put(code.toJson());
            }
            data.put(Field.CODES.getKey(), jsonCodes);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        
        return data;
    }

    @Override
    public String toJsonStringForTunnel() {
        JSONObject data = new JSONObject();
 
        try {
            data.put(Field.UID.getKey(), uid);
            data.put(Field.REDEMPTIONS.getKey(), redemptions);
            data.put(Field.STARTS_AT.getKey(), startsAt);
            data.put(Field.ENDS_AT.getKey(), endsAt);
            data.put(Field.EXPIRES_AT.getKey(), expiresAt);
            data.put(Field.PAYLOAD.getKey(), payload);
    
            JSONArray jsonCodes = new JSONArray();
            for (RewardCampaignCode code : codes) {
                // Each element is the string from RewardCampaignCode.toJsonStringForTunnel, not a
                // nested object as in toJson.
                jsonCodes.put(code.toJsonStringForTunnel());
            }
            data.put(Field.CODES.getKey(), jsonCodes);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        
        return TunnelEnvelope.wrap("RewardCampaign", data);        
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject data) {
        // Tunnel input is read with the same keys as server JSON.
        setFromJson(data);
    }
}
