package com.ralnevan.android.analytics.internal;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives a session its id and stamps it, with the game key, on every event of the session.
 */
public class SessionIdProcessor implements EventProcessor {
   private final String gameIdKey;
   /**
    * Made once per processor, so every event it stamps carries the same random id.
    */
   private final String sessionId = UUID.randomUUID().toString();

   public SessionIdProcessor(String gameIdKey) {
      this.gameIdKey = gameIdKey;
   }

   public String getSessionId() {
      return this.sessionId;
   }

   @Override
   public void process(JSONObject request) throws JSONException {
      // These puts overwrite any sesid or gmid already in the request.
      request.put("sesid", this.sessionId);
      request.put("gmid", this.gameIdKey);
   }
}
