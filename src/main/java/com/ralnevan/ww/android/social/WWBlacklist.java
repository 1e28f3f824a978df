/*
 * Asks the social server which users a user blocks: either a page of blocked ids or a yes-or-no
 * answer for one target. Each method builds one SocialRequest under
 * host/provider/users/userId/blacklist and sends it. The JSON answer or the error then goes to
 * exactly one callback call with a SimpleAPIStatus.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonBlacklist;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.NetworkClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users a user blocks, on the social server (host/provider/users/userId/blacklist).
 */
@PrivateAPI
public class WWBlacklist {

    /**
     * A page of the ids the user blocks (only targetUserId's, when given); the callback gets the
     * page's start and the total as the server answers them.
     */
    public static void checkBlacklist(String userId, String targetUserId, int startPage, int pageSize, NetworkClient client,
            String host, String provider, final CommonBlacklist.ICheckBlacklistCallback callback) {
        // start and count come from the caller's startPage and pageSize. targetUserId may be null,
        // which the doc comment treats as not narrowing the list.
        new SocialRequest(client, "GET", host, provider, "users", userId, "blacklist").query("target_user_id", targetUserId)
                .query("start", startPage).query("count", pageSize).send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        // The ids keep the server's order. If the "user_ids" key is missing,
                        // getJSONArray throws JSONException out of onSuccess before the callback
                        // is reached.
                        List<String> userIds = new ArrayList<String>();
                        JSONArray array = json.getJSONArray("user_ids");
                        for (int i = 0; i < array.length(); i++) {
                            userIds.add(array.getString(i));
                        }
                        callback.onBlacklistChecked(SimpleAPIStatus.success, null, userIds, json.getInt("start"), json.getInt("total"));
                    }

                    @Override
                    public void onError(Error error) {
                        // A failure reports no list and zero for both start and total, so only the
                        // status tells an empty page from an error.
                        callback.onBlacklistChecked(SimpleAPIStatus.error, error, null, 0, 0);
                    }
                });
    }

    /** Whether the user blocks targetUserId. */
    public static void isBlockedUser(String userId, String targetUserId, NetworkClient client, String host, String provider,
            final CommonBlacklist.IIsBlockedUserCallback callback) {
        new SocialRequest(client, "GET", host, provider, "users", userId, "blacklist", targetUserId).send(new SocialRequest.Result() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                callback.onBlockedUserChecked(SimpleAPIStatus.success, null, json.getBoolean("blocked"));
            }

            @Override
            public void onError(Error error) {
                // Here false also means "not blocked", so a caller that reads only the boolean
                // would treat a failed lookup as an unblocked user. Check the status first.
                callback.onBlockedUserChecked(SimpleAPIStatus.error, error, false);
            }
        });
    }
}
