/*
 * Turns a login answer into stored credentials and session data, and routes every outcome to the
 * caller's callback. onSuccess writes the tokens, cookie and user fields straight into the shared
 * credentials object, then builds a fresh SessionData from the rest of the answer. Only when every
 * step parses are the credentials saved through CacheManager and the callback's onSuccess called.
 * Server errors pass through unchanged; a network failure becomes NETWORK_UNAVAILABLE with no
 * response data.
 */
package com.ralnevan.ww.android.network;

import android.content.Context;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a login or registration answer: its tokens ("auth_token", "oauth_token", "oauth_secret",
 * "oauth2_token"), the user ("user": "id", "nickname", "gamertag", "email", "grade") and the cookie
 * go into the credentials, which are then saved; the session data (user, "system_messages",
 * "facebook") goes to the callback. A missing token is a PARSE_ERROR failure.
 */
public class LoginResponseHandler extends JsonResponseHandler {

    /**
     * Each of the handler's three methods ends in a single call to one of these two methods.
     */
    public interface Callback {
        void onSuccess(SessionData sessionData, Credentials credentials, CookieStore cookies);

        void onFailure(Error error, JSONObject responseData);
    }

    private final Context context;
    private final Credentials credentials;
    private final CookieStore cookieStore;
    private final Callback callback;

    public LoginResponseHandler(Context context, Credentials credentials, CookieStore cookieStore, Callback callback) {
        this.context = context;
        this.credentials = credentials;
        this.cookieStore = cookieStore;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject json, String cookie) {
        SessionData sessionData = new SessionData();
        try {
            // getString throws on a missing key. The credentials are then left changed up to that
            // step but are not saved, and the callback gets PARSE_ERROR.
            credentials.setAuthToken(json.getString("auth_token"));
            credentials.setOAuthToken(json.getString("oauth_token"));
            credentials.setOAuthTokenSecret(json.getString("oauth_secret"));
            credentials.setOAuth2Token(json.getString("oauth2_token"));
            // The cookie comes from JsonResponseHandler, not from the JSON body.
            credentials.setCookie(cookie);
            // optJSONObject gives null when "user" is absent or is not an object. The previous
            // user id and nickname then stay and sessionData.user stays unset.
            JSONObject user = json.optJSONObject("user");
            if (user != null) {
                // optString gives "" for a missing field, so a user object without "id" stores an
                // empty id.
                credentials.setUserId(user.optString("id"));
                credentials.setUserNickname(user.optString("nickname"));
                sessionData.user = MBUUser.fromJson(user);
            }
            JSONArray messages = json.optJSONArray("system_messages");
            // The null test sits in the loop condition, so an absent "system_messages" simply adds
            // no messages.
            for (int i = 0; messages != null && i < messages.length(); i++) {
                // An element that is not an object throws here, which fails the whole login.
                sessionData.systemMessages.add(SystemMessage.fromJSON(messages.getJSONObject(i)));
            }
            if (json.has("facebook")) {
                sessionData.facebookData = SessionData.FacebookData.fromJson(json.getJSONObject("facebook"));
            }
        } catch (JSONException e) {
            // The raw answer goes along so the callback can read any server details.
            callback.onFailure(new Error(ErrorMap.PARSE_ERROR, e), json);
            return;
        }
        // Saving before the callback means the callback already sees the persisted credentials.
        CacheManager.saveCredentials(context, credentials);
        callback.onSuccess(sessionData, credentials, cookieStore);
    }

    @Override
    public void onFailure(Error error, JSONObject json) {
        callback.onFailure(error, json);
    }

    @Override
    public void onNetworkFailure(Throwable error, String content) {
        // The response content is dropped; the callback gets null data.
        callback.onFailure(new Error(ErrorMap.NETWORK_UNAVAILABLE, error), null);
    }
}
