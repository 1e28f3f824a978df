/*
 * Checks a text for profanity on the social server and reports the server's "valid" flag. The
 * second checkProfanity overload only wraps a Profanity callback in a CommonProfanity one, so both
 * overloads share the same request and null check.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonProfanity;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.NetworkClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The social server's profanity check (GET host/provider/profanity?text=): the result is true
 * for a text without profanity.
 */
@PrivateAPI
public class WWProfanity {

    /**
     * @throws InvalidParameterException for a null text
     */
    public static void checkProfanity(String text, NetworkClient client, String host, String provider,
            final CommonProfanity.ICheckProfanityCallback callback) throws InvalidParameterException {
        // Only null is rejected. An empty string is still sent to the server.
        if (text == null) {
            throw new InvalidParameterException("No text to check");
        }
        new SocialRequest(client, "GET", host, provider, "profanity").query("text", text).send(new SocialRequest.Result() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // A missing "valid" key throws JSONException out of onSuccess instead of giving a
                // result.
                callback.onProfanityChecked(SimpleAPIStatus.success, null, json.getBoolean("valid"));
            }

            @Override
            public void onError(Error error) {
                // On failure, false reads the same as a text that failed the check, so callers
                // must look at the status first.
                callback.onProfanityChecked(SimpleAPIStatus.error, error, false);
            }
        });
    }

    public static void checkProfanity(String text, NetworkClient client, String host, String provider,
            final Profanity.ICheckProfanityCallback callback) throws InvalidParameterException {
        // Forwards the status, error and result unchanged to onComplete.
        checkProfanity(text, client, host, provider, new CommonProfanity.ICheckProfanityCallback() {
            @Override
            public void onProfanityChecked(SimpleAPIStatus status, Error error, boolean result) {
                callback.onComplete(status, error, result);
            }
        });
    }
}
