package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds its fields to every event request of a session before it is sent.
 */
public interface EventProcessor {

   /**
    * A put replaces any value already under the same key in the request.
    */
   void process(JSONObject request) throws JSONException;
}
