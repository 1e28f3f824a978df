/*
 * Parses a bank transaction from the server's JSON and writes it back in the same shape, keeping
 * the billing items in their array order.
 */
package com.ralnevan.global.android.bank;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bank transaction: its id and its billing items. In JSON: {"id", "items": [...]}; toJson gives
 * back what the JSON constructor reads.
 */
public class Transaction {
    private final String id;
    private final List<BillingItem> items = new ArrayList<BillingItem>();

    public Transaction(JSONObject json) throws JSONException {
        id = json.getString("id");
        // A missing or null items entry leaves the list empty; an element that isn't an object
        // throws JSONException.
        JSONArray list = json.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            items.add(new BillingItem(list.getJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public List<BillingItem> getItems() {
        return items;
    }

    public JSONObject toJson() {
        try {
            JSONArray list = new JSONArray();
            for (BillingItem item : items) {
                list.put(item.toJson());
            }
            return new JSONObject().put("id", id).put("items", list);
        } catch (JSONException e) {
            // Turns the checked exception into an unchecked one, so callers of toJson need no try
            // block.
            throw new IllegalStateException(e);
        }
    }
}
