package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonRequestBody;
import com.ralnevan.ww.android.network.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signed request of the WW back ends to the social server, at the URL joined from its parts
 * (host, app key, endpoint, ...). The answer's JSON object goes to the result's onSuccess; a
 * server error keeps its code, no answer is NETWORK_UNAVAILABLE, an answer onSuccess cannot read
 * is PARSE_ERROR, and a client that cannot sign is RALNEVAN_NOT_INITIALIZED (or thrown by
 * orThrow, for the callers that declare it).
 */
final class SocialRequest {
    interface Result {
        void onSuccess(JSONObject json) throws JSONException;

        void onError(Error error);
    }

    private final HttpRequest request = new HttpRequest();
    private ApiClient sender;
    private InvalidCredentialsConfigurationException failure;

    /**
     * A client that cannot sign is kept as the failure rather than thrown, so chained calls still
     * work; send or orThrow reports it later.
     */
    SocialRequest(NetworkClient client, String method, String... url) {
        try {
            sender = client.newClient(RequestSender.SIGNED);
            // The joined parts make the base URL. Null or empty parts are skipped.
            sender.setBaseUrl(UrlUtil.buildUrl(url));
        } catch (InvalidCredentialsConfigurationException e) {
            failure = e;
        }
        request.setMethod(method);
    }

    SocialRequest orThrow() throws InvalidCredentialsConfigurationException {
        if (failure != null) {
            throw failure;
        }
        return this;
    }

    /** A query parameter; none for a null value. */
    SocialRequest query(String name, Object value) {
        if (value != null) {
            // The value is added as text through toString.
            request.addQueryParam(name, value.toString());
        }
        return this;
    }

    /** A JSON object body of the given names and values. */
    SocialRequest body(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Names and values alternate. An odd count, or a name that is not a String, throws. A
            // null value leaves its name out, and each call replaces any earlier body.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            request.setBody(new JsonRequestBody(json.toString()));
        } catch (JSONException e) {
            // Raised only for values that JSONObject rejects, such as NaN. UTF-8 is always
            // supported.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    void send(final Result result) {
        if (failure != null) {
            // Reported at once, on the calling thread, before any request is made.
            result.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, failure));
            return;
        }
        sender.send(request, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    result.onSuccess(json);
                } catch (JSONException e) {
                    // Only a JSONException becomes PARSE_ERROR. Other exceptions from the result
                    // propagate.
                    result.onError(new Error(ErrorMap.PARSE_ERROR, e));
                }
            }

            @Override
            public void onFailure(Error error, JSONObject json) {
                result.onError(error);
            }

            @Override
            public void onNetworkFailure(Throwable error, String content) {
                // The raw content is dropped; only the throwable is kept.
                result.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
            }
        });
    }

    /** The values joined with commas, as list parameters are sent. */
    static String join(List<String> values) {
        // For example [a, b] gives "a,b". An empty list gives an empty string.
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            joined.append(joined.length() > 0 ? "," : "").append(value);
        }
        return joined.toString();
    }
}
