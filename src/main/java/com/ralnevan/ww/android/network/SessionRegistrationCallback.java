package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;

import org.json.JSONObject;

/**
 * Reads the answer to a session registration: its "session_id", or the failure (with an empty
 * session id).
 */
public abstract class SessionRegistrationCallback extends JsonResponseHandler {

    public abstract void onRegistered(String sessionId);

    public abstract void onRegistrationFailed(Throwable reason, String sessionId);

    @Override
    public void onSuccess(JSONObject json) {
        // optString gives "" when the answer has no session_id, so onRegistered can get an empty
        // id.
        onRegistered(json.optString("session_id"));
    }

    @Override
    public void onFailure(Error error, JSONObject json) {
        // Failures never carry an id. The server's error is the reason.
        onRegistrationFailed(error, "");
    }

    @Override
    public void onNetworkFailure(Throwable error, String content) {
        onRegistrationFailed(error, "");
    }
}
