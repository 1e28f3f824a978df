package com.ralnevan.global.android.bank;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the game sells for coins: its id, name and unit price in coins. In JSON:
 * {"id", "name", "price"}.
 */
public class ItemData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private int price;

    public ItemData(JSONObject json) throws JSONException {
        id = json.getString("id");
        // A missing name falls back to the id.
        name = json.optString("name", id);
        // Unit price in coins; TransactionCreator.create multiplies it by the quantity.
        price = json.getInt("price");
    }

    public JSONObject toJson() throws JSONException {
        // Writes the name too, so a re-read keeps the id fallback.
        return new JSONObject().put("id", id).put("name", name).put("price", price);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }
}
