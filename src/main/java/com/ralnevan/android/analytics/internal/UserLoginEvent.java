package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user a session is logged in as: stamps the user id and login time on every event after it.
 */
public class UserLoginEvent implements EventProcessor {
   private final long loginTime;
   private final String userId;

   public UserLoginEvent(long loginTime, String userId) {
      this.loginTime = loginTime;
      this.userId = userId;
   }

   /**
    * The values are fixed at construction; a null user id removes any uid key rather than sending
    * null.
    */
   @Override
   public void process(JSONObject request) throws JSONException {
      request.put("uid", this.userId);
      request.put("lgnts", this.loginTime);
   }
}
