package com.ralnevan.android.analytics.internal;

/**
 * An event of the SDK itself, such as its boot.
 */
public class SystemEvent extends AnalyticsEvent {

   /**
    * Class "SYS" with an empty payload; only the id varies.
    */
   public SystemEvent(String eventId) {
      super("SYS", eventId, payload());
   }
}
