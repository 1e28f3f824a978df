package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.NetworkClient;

import org.json.JSONObject;

/**
 * Reports what the user did with a CPI (cross promotion) message to the social server
 * (POST baseUrl/appKey/cpi/pings): its event ("display", "click" or "dismiss"), the message, the
 * user and the placement.
 */
@PrivateAPI
public class CpiTracker {

    public interface PingCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public static void sendPing(NetworkClient client, String baseUrl, String appKey, String event, String messageId, String userId,
            String placement, final PingCallback callback) {
        // There is no orThrow here, so a client that cannot sign reaches the callback as an error,
        // never as an exception. A null value leaves its name out of the body, since
        // JSONObject.put removes a key for null.
        new SocialRequest(client, "POST", baseUrl, appKey, "cpi/pings")
                .body("event", event, "message_id", messageId, "user_id", userId, "placement", placement)
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The answer's content is ignored. Any JSON object counts as success.
                        callback.onComplete(SimpleAPIStatus.success, null);
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onComplete(SimpleAPIStatus.error, error);
                    }
                });
    }
}
