/*
 * Holds one CPI offer and converts it between two JSON shapes: server JSON, keyed by each Field's
 * server key, and tunnel JSON, keyed by its tunnel key. setFromJson and
 * updateWithJsonObjectFromTunnel both go through readFromJson with the matching key set.
 * toJsonStringForTunnel builds on toJson and renames its keys. The nested RewardCampaign is
 * created only by readFromJson, and toJson dereferences it, so a product must be read before it is
 * written out.
 */
package com.ralnevan.us.android.data;

import android.util.Log;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelEnvelope;

import org.json.JSONException;
import org.json.JSONObject;

public final class CPIProduct implements TunnelTransmittable {
    private int productId;
    private String offerId;
    private String appKey;
    private int mobacoin;
    private String clickUrl;
    private String promoImageUrl;
    private String storeUrl;
    private RewardCampaign campaign;

    /**
     * Maps each property to its server key and its tunnel key. Constants built with one key use it
     * for both, so only PRODUCT_ID, OFFER_ID, CLICK_URL, PROMO_IMAGE_URL and STORE_URL are renamed
     * between the two forms.
     */
    public static enum Field {
        PRODUCT_ID("id", "productId"),
        OFFER_ID("offer_id", "offerId"),
        APP_KEY("app_key"),
        MOBACOIN("mobacoin"),
        CLICK_URL("click_url", "clickUrl"),
        PROMO_IMAGE_URL("promotion_image_url", "promotionImageUrl"),
        STORE_URL("store_url", "storeUrl"),
        CAMPAIGN("campaign");

        private String mKey;
        private String mKeyForTunnel;

        Field(String key) {
            mKey = key;
            mKeyForTunnel = key;
        }

        Field(String key, String keyForTunnel) {
            mKey = key;
            mKeyForTunnel = keyForTunnel;
        }

        /**
         * For example, PRODUCT_ID gives "id" for server JSON and "productId" for the tunnel.
         */
        public final String getKey(boolean isForTunnel) {
            return isForTunnel ? mKeyForTunnel : mKey;
        }
    }

    public final void setFromJson(final JSONObject json) {
        readFromJson(json, false);
    }

    /**
     * Missing ints read as 0 and missing strings as null. The campaign is always replaced by a new
     * instance, an empty one when the input has none.
     */
    private void readFromJson(JSONObject json, boolean isForTunnel) {
        productId = json.optInt(Field.PRODUCT_ID.getKey(isForTunnel));
        offerId = json.optString(Field.OFFER_ID.getKey(isForTunnel),null);
        appKey = json.optString(Field.APP_KEY.getKey(isForTunnel),null);
        mobacoin = json.optInt(Field.MOBACOIN.getKey(isForTunnel));
        clickUrl = json.optString(Field.CLICK_URL.getKey(isForTunnel),null);
        storeUrl = json.optString(Field.STORE_URL.getKey(isForTunnel),null);
        promoImageUrl = json.optString(Field.PROMO_IMAGE_URL.getKey(isForTunnel),null);
        campaign = new RewardCampaign();
        JSONObject campaignJson = json.optJSONObject(Field.CAMPAIGN.getKey(isForTunnel));
        // An absent or non-object campaign still goes through setFromJson with an empty object.
        // That gives the campaign an empty code list, which its toJson can iterate.
        campaign.setFromJson(campaignJson == null ? new JSONObject() : campaignJson);
    }

    /**
     * Always writes the server keys, so toJson output feeds back into setFromJson; the tunnel's
     * payload (toJsonStringForTunnel) takes the tunnel keys instead.
     */
    public final JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(Field.PRODUCT_ID.getKey(false), productId);
            // Putting a null string removes the key instead of storing JSON null, so unset strings
            // are left out of the output.
            jsonObj.put(Field.OFFER_ID.getKey(false), offerId);
            jsonObj.put(Field.APP_KEY.getKey(false), appKey);
            jsonObj.put(Field.MOBACOIN.getKey(false), mobacoin);
            jsonObj.put(Field.CLICK_URL.getKey(false), clickUrl);
            jsonObj.put(Field.STORE_URL.getKey(false), storeUrl);
            jsonObj.put(Field.PROMO_IMAGE_URL.getKey(false), promoImageUrl);
            jsonObj.put(Field.CAMPAIGN.getKey(false), campaign.toJson());
        } catch (JSONException e) {
            Log.e("CPIProduct", "Error creating json: ", e);
        }
        return jsonObj;
    }

    @Override
    public final String toJsonStringForTunnel() {
        JSONObject jsonObj = toJson();
        try {
            for (Field field : Field.values()) {
                // remove runs before putOpt, so each value moves from its server key to its tunnel
                // key; for example, "id": 5 becomes "productId": 5. Shared keys such as "mobacoin"
                // are removed and put back. putOpt skips null, so keys absent from toJson stay
                // absent, and the campaign keeps its toJson form rather than its own tunnel
                // string.
                jsonObj.putOpt(field.getKey(true), jsonObj.remove(field.getKey(false)));
            }
        } catch (JSONException e) {
            Log.e("CPIProduct", "Error creating json: ", e);
        }
        // The renamed object is passed to TunnelEnvelope.wrap under the type name "CPIProduct".
        return TunnelEnvelope.wrap("CPIProduct", jsonObj);
    }

    @Override
    public final void updateWithJsonObjectFromTunnel(JSONObject json) {
        readFromJson(json, true);
    }

    public final String getClickUrl() {
        return clickUrl;
    }

    public final String getStoreUrl() {
        return storeUrl;
    }

}
