/*
 * Checks three network rules. JsonResponseHandler.onFailure turns a failed response into an Error:
 * from the body when it is JSON, from the HTTP status when not. UrlSigner.signature builds a
 * base64 OAuth signature from the method, URL, parameter list and two secrets. CacheManager saves,
 * loads and clears Credentials in the application's storage. The tests share no state.
 */
package com.ralnevan.ww.android.network.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.network.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    @Test
    public void serverErrorBodyGivesItsCodeElseTheHttpStatus() {
        final List<Error> errors = new ArrayList<Error>();
        // Only onError is overridden, so each failure adds its Error to the list in call order.
        JsonResponseHandler handler = new JsonResponseHandler() {
            @Override
            public void onError(Error error, JSONObject json) {
                errors.add(error);
            }
        };
        // A JSON body with "error" and "message" gives those as code and description, so 106 takes
        // the place of the 400 status.
        handler.onFailure(400, null, null, "{\"error\":106,\"message\":\"nickname taken\"}");
        // An HTML body is not JSON, so the HTTP status, 503, becomes the code.
        handler.onFailure(503, null, null, "<html>down</html>");
        assertEquals(106, errors.get(0).getCode());
        assertEquals("nickname taken", errors.get(0).getDescription());
        assertEquals(503, errors.get(1).getCode());
    }

    @Test
    public void oauthSignatureMatchesTheSpecExample() {
        // Ordinary request parameters and oauth_ parameters go into one list; the consumer secret
        // and token secret are passed separately as the last two arguments.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("file", "vacation.jpg"));
        params.add(new BasicNameValuePair("size", "original"));
        params.add(new BasicNameValuePair("oauth_consumer_key", "dpf43f3p2l4k3l03"));
        params.add(new BasicNameValuePair("oauth_token", "nnpp935s01sl7vtp"));
        params.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
        params.add(new BasicNameValuePair("oauth_timestamp", "1191242096"));
        params.add(new BasicNameValuePair("oauth_nonce", "kllo9940pd9333jh"));
        params.add(new BasicNameValuePair("oauth_version", "1.0"));
        // The expected digest belongs to these exact inputs; changing any parameter, the method or
        // the URL changes it.
        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=",
                UrlSigner.signature("GET", "http://photos.example.net/photos", params, "kd94hf93k423kf44", "pfkkdhi9sl3r4s00"));
    }

    @Test
    public void credentialsSurviveInTheCacheUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        Credentials credentials = new Credentials();
        credentials.setOAuthToken("token");
        credentials.setOAuthTokenSecret("secret");
        credentials.setUserId("42");
        CacheManager.saveCredentials(context, credentials);
        // The loaded Credentials carry what save stored: token "token" and user id "42".
        Credentials loaded = CacheManager.loadCredentials(context);
        assertEquals("token", loaded.getOAuthToken());
        assertEquals("42", loaded.getUserId());
        CacheManager.clearCredentials(context);
        // After clearCredentials, loadCredentials gives null.
        assertNull(CacheManager.loadCredentials(context));
    }
}
