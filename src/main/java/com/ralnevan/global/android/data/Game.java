/*
 * Holds one game's catalog entry and moves it between two JSON shapes: plain keys for fromJson and
 * toJson, and alternate tunnel keys for the tunnel methods. Each Field constant carries both key
 * names, so a new field has to be added to the enum, parseFields and toJson together. Tunnel
 * output is built by producing the plain JSON and renaming its keys field by field before wrapping
 * it under the name Game.
 */
package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralnevan.global.android.data.tunnel.TunnelEnvelope;

import org.json.JSONException;
import org.json.JSONObject;

public class Game implements Parcelable, TunnelTransmittable {
    private String largeIconUrl;
    private String iconUrl;
    private String appKey;
    private String title;
    private String description;
    private String appStoreUrl;
    private String publisher;
    private String packageName;

    private String featuredImageUrl;

    private boolean installed;
    private boolean featured;

    private String uid;

    public Game() {
    }

    public final String getId() {
        return uid;
    }

    /**
     * Same value as getTitle; both return the field read from the name key.
     */
    public final String getName() {
        return title;
    }

    public final String getTitle() {
        return title;
    }

    public final String getAppKey() {
        return appKey;
    }

    public final String getIconUrl() {
        return iconUrl;
    }

    public final void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public final String getPackageName() {
        return packageName;
    }

    /**
     * A one-argument constant uses the same key in both shapes, as INSTALLED, TITLE and FEATURED
     * do.
     */
    public enum Field {
        UID("id", "uid"),
        PUBLISHER("publisher", "publisherName"),
        APP_STORE_URL("app_store_url", "appStoreURL"),
        LARGE_ICON_URL("large_icon_url", "largeIconUrl"),
        INSTALLED("installed"),
        TITLE("name"),
        DESCRIPTION("description", "longDescription"),
        PACKAGE_NAME("package_name", "packageName"),
        FEATURED_IMAGE_URL("promotion_image_url", "promotionImageUrl"),
        ICON_URL("icon_url", "iconUrl"),
        APP_KEY("app_key", "appKey"),
        FEATURED("featured");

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

        public final String getKey(boolean forTunnel) {
            return forTunnel ? mKeyForTunnel : mKey;
        }
    }

    public final void fromJson(JSONObject json) {
        parseFields(json, false);
    }

    private void parseFields(JSONObject json, boolean forTunnel) {
        // Every key is required except installed, which optBoolean defaults to false; a missing or
        // mistyped key raises JSONException.
        try {
            this.uid = json.getString(Field.UID.getKey(forTunnel));
            this.title = json.getString(Field.TITLE.getKey(forTunnel));
            this.description = json.getString(Field.DESCRIPTION.getKey(forTunnel));
            this.publisher = json.getString(Field.PUBLISHER.getKey(forTunnel));
            this.appStoreUrl = json.getString(Field.APP_STORE_URL.getKey(forTunnel));
            this.appKey = json.getString(Field.APP_KEY.getKey(forTunnel));
            this.iconUrl = json.getString(Field.ICON_URL.getKey(forTunnel));
            this.largeIconUrl = json.getString(Field.LARGE_ICON_URL.getKey(forTunnel));
            this.installed = json.optBoolean(Field.INSTALLED.getKey(forTunnel));
            this.featured = json.getBoolean(Field.FEATURED.getKey(forTunnel));
            this.featuredImageUrl = json.getString(Field.FEATURED_IMAGE_URL.getKey(forTunnel));
            this.packageName = json.getString(Field.PACKAGE_NAME.getKey(forTunnel));
        } catch (JSONException e) {
            // Fields are assigned in order, so a failure leaves earlier fields updated and later
            // ones unchanged when the RuntimeException propagates.
            Log.e("Game", "Error parsing game", e);
            throw new RuntimeException(e);
        }
    }

    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
        @Override
        public final Game createFromParcel(Parcel parcel) {
            return new Game();
        }

        @Override
        public final Game[] newArray(int size) {
            return new Game[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Always uses the plain keys; a null string field is left out because put with null
            // removes the key, while both booleans are always written.
            json.put(Field.UID.getKey(false), this.uid);
            json.put(Field.TITLE.getKey(false), this.title);
            json.put(Field.DESCRIPTION.getKey(false), this.description);
            json.put(Field.PUBLISHER.getKey(false), this.publisher);
            json.put(Field.APP_STORE_URL.getKey(false), this.appStoreUrl);
            json.put(Field.APP_KEY.getKey(false), this.appKey);
            json.put(Field.ICON_URL.getKey(false), this.iconUrl);
            json.put(Field.LARGE_ICON_URL.getKey(false), this.largeIconUrl);
            json.put(Field.INSTALLED.getKey(false), this.installed);
            json.put(Field.FEATURED.getKey(false), this.featured);
            json.put(Field.FEATURED_IMAGE_URL.getKey(false), this.featuredImageUrl);
            json.put(Field.PACKAGE_NAME.getKey(false), this.packageName);
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        JSONObject json = this.toJson();
        try {
            // Moves each value from its plain key to its tunnel key, so "id" becomes "uid". No
            // tunnel key equals another field's plain key, so renaming in enum order never
            // overwrites a value that is still waiting to move.
            for (Field field : Field.values()) {
                // putOpt ignores a null value, so a key that toJson left out stays absent; for
                // fields with the same key in both shapes, the value is removed and put straight
                // back.
                json.putOpt(field.getKey(true), json.remove(field.getKey(false)));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return TunnelEnvelope.wrap("Game", json);
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        // Expects tunnel keys such as "uid" and "longDescription", and fails as fromJson does on
        // any missing required key.
        parseFields(jsonObject, true);
    }
}
