/*
 * The read side of an analytics event: its class, id, source type and payload.
 */
package com.ralnevan.android.analytics;

public interface IAnalyticsEvent {

   EventPayload getEventPayload();

   String getEventClass();

   String getEventId();

   String getSourceType();

   public interface EventPayload {
   }
}
