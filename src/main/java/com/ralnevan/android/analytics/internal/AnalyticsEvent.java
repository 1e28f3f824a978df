/*
 * The base analytics event: an event class, an id, the fixed source type "PC" and a JSON payload,
 * which the JSONField annotations map to the short keys evid, evcl, srcty and evpl. Subclasses
 * pass their own class and build the payload with the static payload helper. The public
 * constructors make plain "EVT" events, either empty or with a count.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.JSONField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A platform event, sent in the same shape as RevenueEvent; the other events extend it with their
 * own class, id and payload.
 */
@ExposeAsObject
public class AnalyticsEvent implements IAnalyticsEvent {
   @JSONField(key = "evid")
   public String eventId;
   @JSONField(key = "evcl")
   public String eventClass;
   @JSONField(key = "srcty")
   public final String sourceType = "PC";
   @JSONField(key = "evpl")
   public JSONObject payload;

   public AnalyticsEvent(String eventId) {
      this("EVT", eventId, new JSONObject());
   }

   public AnalyticsEvent(String eventId, int count) {
      this("EVT", eventId, payload("count", count));
   }

   protected AnalyticsEvent(String eventClass, String eventId, JSONObject payload) {
      this.eventClass = eventClass;
      this.eventId = eventId;
      this.payload = payload;
   }

   /**
    * Takes keys and values in turn: payload("type", "a", "code", null) sets type and skips code,
    * because putOpt ignores a null key or value. An odd count fails with
    * ArrayIndexOutOfBoundsException on the last key, and a key that isn't a String fails with
    * ClassCastException. A JSONException, such as one for a NaN number, is rethrown unchecked as
    * EventReportException.
    */
   protected static JSONObject payload(Object... keysAndValues) {
      JSONObject payload = new JSONObject();

      try {
         for(int i = 0; i < keysAndValues.length; i += 2) {
            payload.putOpt((String)keysAndValues[i], keysAndValues[i + 1]);
         }
      } catch (JSONException e) {
         throw new IEventReporter.EventReportException("Error constructing event payload", e);
      }

      return payload;
   }

   /**
    * Returns a new, empty marker each time; the event's data is held in the payload field.
    */
   @Override
   public IAnalyticsEvent.EventPayload getEventPayload() {
      return new IAnalyticsEvent.EventPayload() {
      };
   }

   @Override
   public String getEventClass() {
      return this.eventClass;
   }

   @Override
   public String getEventId() {
      return this.eventId;
   }

   @Override
   public String getSourceType() {
      return this.sourceType;
   }
}
