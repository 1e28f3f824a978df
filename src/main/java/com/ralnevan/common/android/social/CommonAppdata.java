/*
 * Static wrapper over WWAppdata for per-user key/value entries. Each of the three methods passes
 * every argument unchanged to the same-named WWAppdata method and does nothing else, so any
 * declared exception can only come from that call. A read returns a map of entries, and an update
 * or a delete returns a list of keys, each through its nested callback interface.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.WWAppdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@PrivateAPI
public class CommonAppdata {
    public static void getEntries(String userId, List<String> keys, NetworkClient client, String host,
            String provider, IGetEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        WWAppdata.getEntries(userId, keys, client, host, provider, callback);
    }

    public static void updateEntries(Map<String, String> entries, NetworkClient client, String host,
            String provider, IUpdateEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        WWAppdata.updateEntries(entries, client, host, provider, callback);
    }

    public static void deleteEntries(List<String> keys, NetworkClient client, String host, String provider,
            IDeleteEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        WWAppdata.deleteEntries(keys, client, host, provider, callback);
    }

    @PrivateAPI
    public interface IGetEntriesCallback {
        /**
         * Entries arrive as a HashMap from key to value, next to the status and error of the call.
         */
        void onEntriesReceived(SimpleAPIStatus status, Error error,
                HashMap<String, String> entries);
    }

    @PrivateAPI
    public interface IUpdateEntriesCallback {
        void onEntriesUpdated(SimpleAPIStatus status, Error error,
                ArrayList<String> updatedKeys);
    }

    /**
     * Adds no method, so a delete result comes back through onEntriesUpdated, with the deleted
     * keys in updatedKeys.
     */
    @PrivateAPI
    public interface IDeleteEntriesCallback extends IUpdateEntriesCallback {
    }
}
