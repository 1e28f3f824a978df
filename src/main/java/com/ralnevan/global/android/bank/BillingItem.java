package com.ralnevan.global.android.bank;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a transaction: an item and how many of it. In JSON: {"item": {...}, "quantity"}.
 */
public class BillingItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private ItemData item;
    private int quantity;

    /**
     * getJSONObject and getInt throw JSONException when "item" or "quantity" is missing or of the
     * wrong type. There is no default quantity.
     */
    public BillingItem(JSONObject json) throws JSONException {
        item = new ItemData(json.getJSONObject("item"));
        quantity = json.getInt("quantity");
    }

    /**
     * Writes the same keys the constructor reads, so the result can be read back into an equal
     * item.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("item", item.toJson()).put("quantity", quantity);
    }

    public ItemData getItem() {
        return item;
    }

    public int getQuantity() {
        return quantity;
    }
}
