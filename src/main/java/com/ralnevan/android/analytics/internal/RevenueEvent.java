/*
 * An analytics event of class REV from source PC. Its annotated public fields serialize under the
 * short keys evid, evcl, srcty and evpl. Because srcty is PC, EventReporterSession adds a
 * distribution entry to evpl whenever a payload is present.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.JSONField;

import org.json.JSONObject;

@ExposeAsObject
public class RevenueEvent implements IAnalyticsEvent {
   @JSONField(key = "evid")
   public String eventId;
   @JSONField(key = "evcl")
   public final String eventClass = "REV";
   @JSONField(key = "srcty")
   public final String sourceType = "PC";
   @JSONField(key = "evpl")
   public JSONObject payload;

   public RevenueEvent(String eventId) {
      this.eventId = eventId;
   }

   public RevenueEvent(String eventId, JSONObject eventPayload) {
      this.eventId = eventId;
      this.payload = eventPayload;
   }

   @Override
   public IAnalyticsEvent.EventPayload getEventPayload() {
      return new IAnalyticsEvent.EventPayload() {
      };
   }

   @Override
   public String getEventClass() {
      return "REV";
   }

   @Override
   public String getEventId() {
      return this.eventId;
   }

   @Override
   public String getSourceType() {
      return "PC";
   }
}
