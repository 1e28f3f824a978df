/*
 * The contract an Appdata implementation fulfils. Each operation reports its result through the
 * given callback rather than through a return value.
 */
package com.ralnevan.global.android.social.common;

import java.util.List;

/**
 * The operations Appdata hands to its registered implementation.
 */
public interface AppdataApi {
    void getEntries(List<String> keys, Appdata.IGetEntriesCallback callback);

    void updateEntries(List<String> keys, List<String> values, Appdata.IUpdateEntriesCallback callback);

    void deleteEntries(List<String> keys, Appdata.IDeleteEntriesCallback callback);
}
