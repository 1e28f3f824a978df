package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.AnalyticsEvent;

import org.json.JSONObject;

/**
 * An event the game reports with its own id, value and detail objects.
 */
public class GameEvent extends AnalyticsEvent {

   /**
    * A null value or detail is left out of the payload, not sent as null.
    */
   public GameEvent(String eventId, JSONObject value, JSONObject detail) {
      super("GAME", eventId, payload("value", value, "detail", detail));
   }
}
