package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.AnalyticsEvent;

import org.json.JSONObject;

/**
 * An error the game reports, with its detail text.
 */
public class ErrorEvent extends AnalyticsEvent {

   /**
    * Class "ERR", id "ERROR"; a null detail leaves the payload empty.
    */
   public ErrorEvent(String detail) {
      super("ERR", "ERROR", payload("detail", detail));
   }
}
