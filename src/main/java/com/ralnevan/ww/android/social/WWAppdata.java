/*
 * Wraps the social server's appdata calls in SocialRequest. For each operation, one variant takes
 * a CommonAppdata callback and does the work, and the other adapts its result to the Appdata
 * callback. Bad input throws before any request is made. Through orThrow, a client that cannot
 * sign also throws instead of calling back. Server, network and parse errors reach the callback
 * with error status and null data.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonAppdata;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's data for the app on the social server (host/provider/appdata/userId, the logged-in
 * user's as "@me"): string keys and values. Null or no keys are an InvalidParameterException.
 */
@PrivateAPI
public class WWAppdata {

    public static void getEntries(String userId, List<String> keys, NetworkClient client, String host, String provider,
            final CommonAppdata.IGetEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        // Empty or null keys are rejected before any request is built.
        checkKeys(keys);
        new SocialRequest(client, "GET", host, provider, "appdata", userId).orThrow().query("keys", SocialRequest.join(keys))
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        HashMap<String, String> entries = new HashMap<String, String>();
                        // A missing or non-object "entries" throws here, and SocialRequest turns
                        // that into a PARSE_ERROR reported through onError.
                        JSONObject values = json.getJSONObject("entries");
                        for (Iterator<?> i = values.keys(); i.hasNext();) {
                            String key = (String) i.next();
                            // Every key the server returns is kept, whether or not it was asked
                            // for.
                            entries.put(key, values.getString(key));
                        }
                        callback.onEntriesReceived(SimpleAPIStatus.success, null, entries);
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onEntriesReceived(SimpleAPIStatus.error, error, null);
                    }
                });
    }

    /** The keys found, in the order asked, with their values. */
    public static void getEntries(String userId, final List<String> keys, NetworkClient client, String host, String provider,
            final Appdata.IGetEntriesCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
        // This forwards to the map-based variant and then reorders its result.
        getEntries(userId, keys, client, host, provider, new CommonAppdata.IGetEntriesCallback() {
            @Override
            public void onEntriesReceived(SimpleAPIStatus status, Error error, HashMap<String, String> entries) {
                List<String> found = null;
                List<String> values = null;
                // On error the map is null, so both lists stay null.
                if (entries != null) {
                    found = new ArrayList<String>();
                    values = new ArrayList<String>();
                    // The loop walks the requested keys, not the map, so order follows the request
                    // and unreturned keys are skipped. For example, keys [b, a, c] and answer
                    // {a:1, b:2} give found [b, a] and values [2, 1].
                    for (String key : keys) {
                        if (entries.containsKey(key)) {
                            found.add(key);
                            values.add(entries.get(key));
                        }
                    }
                }
                callback.onComplete(status, error, found, values);
            }
        });
    }

    /** Sets the logged-in user's entries; the callback gets the keys the server updated. */
    public static void updateEntries(Map<String, String> entries, NetworkClient client, String host, String provider,
            final CommonAppdata.IUpdateEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        // A map cannot go through checkKeys, so emptiness is checked here.
        if (entries == null || entries.isEmpty()) {
            throw new InvalidParameterException("No entries to update");
        }
        // The map becomes the "entries" object of the JSON body, and only the logged-in user's
        // data is written.
        new SocialRequest(client, "PUT", host, provider, "appdata", "@me").orThrow()
                .body("entries", new JSONObject(entries)).send(keysResult(callback));
    }

    public static void updateEntries(Map<String, String> entries, NetworkClient client, String host, String provider,
            final Appdata.IUpdateEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        // The updated keys are passed on unchanged.
        updateEntries(entries, client, host, provider, new CommonAppdata.IUpdateEntriesCallback() {
            @Override
            public void onEntriesUpdated(SimpleAPIStatus status, Error error, ArrayList<String> updatedKeys) {
                callback.onComplete(status, error, updatedKeys);
            }
        });
    }

    /** Deletes the logged-in user's entries; the callback gets the keys the server deleted. */
    public static void deleteEntries(List<String> keys, NetworkClient client, String host, String provider,
            final CommonAppdata.IDeleteEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        checkKeys(keys);
        // DELETE carries the keys as a comma-joined query parameter, not a body.
        new SocialRequest(client, "DELETE", host, provider, "appdata", "@me").orThrow().query("keys", SocialRequest.join(keys))
                .send(keysResult(callback));
    }

    public static void deleteEntries(List<String> keys, NetworkClient client, String host, String provider,
            final Appdata.IDeleteEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        deleteEntries(keys, client, host, provider, new CommonAppdata.IDeleteEntriesCallback() {
            @Override
            public void onEntriesUpdated(SimpleAPIStatus status, Error error, ArrayList<String> deletedKeys) {
                callback.onComplete(status, error, deletedKeys);
            }
        });
    }

    /**
     * Shared by the get and delete paths.
     */
    private static void checkKeys(List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            throw new InvalidParameterException("No keys given");
        }
    }

    /** Passes on the answer's "keys". */
    private static SocialRequest.Result keysResult(final CommonAppdata.IUpdateEntriesCallback callback) {
        // Update and delete share this reader, since both answers list keys.
        return new SocialRequest.Result() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                ArrayList<String> keys = new ArrayList<String>();
                // A missing "keys" array throws and is reported as PARSE_ERROR.
                JSONArray array = json.getJSONArray("keys");
                for (int i = 0; i < array.length(); i++) {
                    keys.add(array.getString(i));
                }
                callback.onEntriesUpdated(SimpleAPIStatus.success, null, keys);
            }

            @Override
            public void onError(Error error) {
                // On failure the key list is null, not empty.
                callback.onEntriesUpdated(SimpleAPIStatus.error, error, null);
            }
        };
    }
}
