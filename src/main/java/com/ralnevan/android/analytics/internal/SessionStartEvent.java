/*
 * A class "SES" event, SESSIONSTART; its argument goes into the payload as "name".
 */
package com.ralnevan.android.analytics.internal;

public class SessionStartEvent extends AnalyticsEvent {

   public SessionStartEvent(String sessionStartEventId) {
      super("SES", "SESSIONSTART", payload("name", sessionStartEventId));
   }
}
