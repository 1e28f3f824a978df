/*
 * Models a coin pack and loads the list of packs from the bank server. getItems sends a signed
 * GET, turns each entry of the reply's "items" array into an item, and passes either the whole
 * list or one error to the callback. The JSON constructor and toJSON share the same two key sets,
 * chosen by the compact flag. toJSON also enforces a length limit on the serialized text.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A coin pack sold through the store: its store sku, displayed price, the coins it credits (value)
 * and the price's currency. In JSON it uses the full names, or in the compact form one-letter keys
 * (k, p, v, c), which is what fits into a store purchase's developer payload.
 */
public class BankCreditItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sku;
    private String price;
    private String value;
    private String currency;

    /**
     * Exactly one of the two methods is called for each getItems request.
     */
    public interface ItemsCallback {
        void onSuccess(ArrayList<BankCreditItem> items);

        void onError(com.ralnevan.global.android.lang.Error error);
    }

    public BankCreditItem() {
    }

    /**
     * The coin packs the bank sells, in its order: GET bank/credit/items answers {"items": [...]},
     * each item in the full JSON form.
     */
    public static void getItems(IBankAnalyticsManager analytics, final ItemsCallback callback) {
        try {
            // The request goes out with a relative path, so its host comes from however the
            // factory configures the created sender.
            RequestSender client = Ralnevan.__private.getClientFactory().create(RequestSender.SIGNED);
            HttpRequest request = new HttpRequest();
            request.setPath("bank/credit/items");
            client.send(request, new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    ArrayList<BankCreditItem> items = new ArrayList<BankCreditItem>();
                    // If any entry is missing a field, the whole list is dropped and an error is
                    // reported, so the caller never gets a partial list. An empty "items" array
                    // gives an empty list and success.
                    try {
                        JSONArray list = json.getJSONArray("items");
                        for (int i = 0; i < list.length(); i++) {
                            items.add(new BankCreditItem(list.getJSONObject(i), false));
                        }
                    } catch (JSONException e) {
                        callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
                        // The return stops onSuccess from also running after an error has been
                        // reported.
                        return;
                    }
                    callback.onSuccess(items);
                }

                @Override
                public void onFailure(com.ralnevan.global.android.lang.Error error, JSONObject json) {
                    callback.onError(error);
                }

                @Override
                public void onFailure(Throwable e) {
                    callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE, e));
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // Any call in the try block that throws this exception is reported as the SDK not
            // being initialized.
            callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Throws JSONException when any of the four keys is missing. compact false reads sku, price,
     * value and currency, and compact true reads k, p, v and c.
     */
    public BankCreditItem(JSONObject json, boolean compact) throws JSONException {
        sku = json.getString(compact ? "k" : "sku");
        price = json.getString(compact ? "p" : "price");
        value = json.getString(compact ? "v" : "value");
        currency = json.getString(compact ? "c" : "currency");
    }

    /** Fails with a JSONException when the item's JSON text would be longer than maxLength. */
    public JSONObject toJSON(boolean compact, int maxLength) throws JSONException {
        JSONObject json = new JSONObject();
        // With org.json, put with a null value removes the key, so a field that is null leaves its
        // key out and the text gets shorter.
        json.put(compact ? "k" : "sku", sku);
        json.put(compact ? "p" : "price", price);
        json.put(compact ? "v" : "value", value);
        json.put(compact ? "c" : "currency", currency);
        // The check is strictly greater than. For example, sku coins_100, price $0.99, value 100
        // and currency USD give 49 characters in compact form, so maxLength 49 passes and 48
        // throws. The full form of the same item is 66 characters.
        if (json.toString().length() > maxLength) {
            // The message includes the offending JSON so the over-long item shows up in logs.
            throw new JSONException("Credit item JSON longer than " + maxLength + ": " + json);
        }
        return json;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Setters let an item built with the no-argument constructor be filled in field by field. No
     * field is checked for null.
     */
    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
