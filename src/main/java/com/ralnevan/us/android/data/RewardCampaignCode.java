/*
 * Holds one campaign code with its channel, marketing copy, icon URL and redemption count, and
 * converts it to and from JSON under the keys in Field. setFromJson replaces every field. The
 * tunnel methods reuse setFromJson and toJson, and the tunnel string is toJson wrapped under the
 * name "RewardCampaignCode". RewardCampaign fills each code's "uid" from its "code" before calling
 * setFromJson.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelEnvelope;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class RewardCampaignCode implements TunnelTransmittable {
    public static enum Field {
        UID("uid"),
        CODE("code"),
        CHANNEL("channel"),
        MARKETING_COPY("marketing_copy"),
        ICON_URL("icon_url"),
        REDEMPTIONS("redemptions");

        private String mKey;

        private Field(String key) {
            mKey = key;
        }

        public final String getKey() {
            return mKey;
        }
    }

    private String uid = null;
    private String code = null;
    private String channel = null;
    private String marketingCopy = null;
    private String iconUrl = null;
    private int redemptions = 0;

    /**
     * Missing string keys read as "" and a missing redemptions reads as 0, so after a read no
     * string field is null.
     */
    public void setFromJson(JSONObject data) {
        uid = data.optString(Field.UID.getKey());
        code = data.optString(Field.CODE.getKey());
        channel = data.optString(Field.CHANNEL.getKey());
        marketingCopy = data.optString(Field.MARKETING_COPY.getKey());
        // Falls back to the "copy" key when "marketing_copy" is missing or empty. For example,
        // {"copy": "Get 10 coins"} gives marketingCopy "Get 10 coins", and with neither key it
        // stays "".
        if (marketingCopy.length() == 0) {
            marketingCopy = data.optString("copy");
        }
        iconUrl = data.optString(Field.ICON_URL.getKey());
        redemptions = data.optInt(Field.REDEMPTIONS.getKey());
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            data.put(Field.UID.getKey(), uid);
            data.put(Field.CODE.getKey(), code);
            data.put(Field.CHANNEL.getKey(), channel);
            // Only "marketing_copy" is written, so copy read from "copy" comes back under this
            // key. Null strings, from setters or an unread instance, drop their keys.
            data.put(Field.MARKETING_COPY.getKey(), marketingCopy);
            data.put(Field.ICON_URL.getKey(), iconUrl);
            data.put(Field.REDEMPTIONS.getKey(), redemptions);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
  
        return data;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMarketingCopy() {
        return marketingCopy;
    }

    public void setMarketingCopy(String marketingCopy) {
        this.marketingCopy = marketingCopy;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getRedemptions() {
        return redemptions;
    }

    public void setRedemptions(int redemptions) {
        this.redemptions = redemptions;
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelEnvelope.wrap("RewardCampaignCode", toJson());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject data) {
        setFromJson(data);
    }
}
