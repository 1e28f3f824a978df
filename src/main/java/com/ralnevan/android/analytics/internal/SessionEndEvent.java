/*
 * A class "SES" event, SESSIONEND, with an empty payload.
 */
package com.ralnevan.android.analytics.internal;

public class SessionEndEvent extends AnalyticsEvent {

   public SessionEndEvent() {
      super("SES", "SESSIONEND", payload());
   }
}
