package com.ralnevan.ww.android.bank.iab;

import java.util.HashMap;

/** The purchases the store reports as owned (bought and not yet consumed), by sku. */
public class Inventory {
    private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        // Returns null when the sku is not owned.
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // Keyed by sku: a second purchase of the same sku replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }
}
