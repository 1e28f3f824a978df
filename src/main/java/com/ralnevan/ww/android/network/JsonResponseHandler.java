package com.ralnevan.ww.android.network;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads JSON answers. A 2xx body goes to onSuccess(String), which parses it and passes it on to
 * onSuccess(JSONObject, cookie) and onSuccess(JSONObject), or onSuccess(JSONArray) and
 * onArraySuccess; a body that is not JSON is a PARSE_ERROR failure. An answer with another status
 * is a server error: onFailure(Error, JSONObject) (then onError), the Error's code being the body's
 * "error" code (the HTTP status when there is none) and its description the body's "message". No
 * answer at all goes to onNetworkFailure, then onFailure(Throwable, String) and
 * onFailure(Throwable) where the handler overrides them, else onFailure(Error, JSONObject).
 * Every callback does nothing unless overridden.
 */
public class JsonResponseHandler extends HttpResponseListener {
    private String cookie;

    public JsonResponseHandler() {
    }

    public JsonResponseHandler(RequestSender client) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String content) {
        // Keeps only the name=value before the first ';' of each Set-Cookie. "sid=abc; Path=/" and
        // "u=7; HttpOnly" give "sid=abc; u=7". With none the result is an empty string, never
        // null.
        StringBuilder cookies = new StringBuilder();
        for (int i = 0; headers != null && i < headers.length; i++) {
            if ("Set-Cookie".equalsIgnoreCase(headers[i].getName())) {
                cookies.append(cookies.length() > 0 ? "; " : "").append(headers[i].getValue().split(";")[0]);
            }
        }
        cookie = cookies.toString();
        // cookie is set before super hands the content on to onSuccess(String), which passes it
        // along.
        super.onSuccess(statusCode, headers, content);
    }

    @Override
    public void onSuccess(String content) {
        try {
            // A null body is read as empty, which throws JSONException and so becomes PARSE_ERROR.
            Object json = new JSONTokener(content == null ? "" : content).nextValue();
            if (json instanceof JSONObject) {
                onSuccess((JSONObject) json, cookie);
            } else if (json instanceof JSONArray) {
                onSuccess((JSONArray) json);
            } else {
                // A top-level string, number, boolean or null is a parse error too.
                onFailure(new Error(ErrorMap.PARSE_ERROR), (JSONObject) null);
            }
        } catch (JSONException e) {
            onFailure(new Error(ErrorMap.PARSE_ERROR, e), (JSONObject) null);
        }
    }

    /** A JSON object answer with the answer's cookies ("name=value; name=value"). */
    public void onSuccess(JSONObject json, String cookie) {
        onSuccess(json);
    }

    public void onSuccess(JSONObject json) {
    }

    public void onSuccess(JSONArray json) {
        onArraySuccess(json);
    }

    public void onArraySuccess(JSONArray json) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
        // Status 0 means no answer came at all.
        if (statusCode == 0) {
            onNetworkFailure(error, content);
            return;
        }
        JSONObject json = null;
        try {
            Object value = new JSONTokener(content == null ? "" : content).nextValue();
            // An array, plain text or an HTML page leaves json null, and the HTTP status becomes
            // the code.
            json = value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException e) {
            // not JSON: the HTTP status is the code
        }
        // A 404 with {"error": 1002, "message": "No user"} gives ServerError(1002, "No user"). A
        // 500 with an HTML page gives ServerError(500, the Throwable's message). An "error" that
        // is not a number also falls back to the status.
        int code = json != null ? json.optInt("error", statusCode) : statusCode;
        String description = json != null && json.has("message") ? json.optString("message") : (error != null ? error.getMessage() : null);
        onFailure(new ServerError(code, description), json);
    }

    /**
     * No answer from the server (e.g. no connection): onFailure(Throwable, String) for a handler
     * that overrides it or onFailure(Throwable), else onFailure(Error, JSONObject) with
     * NETWORK_UNAVAILABLE.
     */
    public void onNetworkFailure(Throwable error, String content) {
        // Checked by reflection, so a handler keeps getting onFailure(Throwable...) only when some
        // subclass overrides one of them.
        if (overrides("onFailure", Throwable.class, String.class) || overrides("onFailure", Throwable.class)) {
            onFailure(error, content);
        } else {
            onFailure(new Error(ErrorMap.NETWORK_UNAVAILABLE, error), (JSONObject) null);
        }
    }

    private boolean overrides(String name, Class<?>... parameterTypes) {
        try {
            // getMethod finds public methods only, inherited ones included. A missing method
            // counts as not overridden.
            return getClass().getMethod(name, parameterTypes).getDeclaringClass() != AsyncHttpResponseHandler.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public void onFailure(Error error, JSONObject json) {
        // Overriding this without calling super skips onError.
        onError(error, json);
    }

    public void onError(Error error, JSONObject json) {
    }
}
