/*
 * Accepts analytics events to send; a failure comes out as the unchecked EventReportException,
 * which carries its cause.
 */
package com.ralnevan.android.analytics;

public interface IEventReporter {

   void report(IAnalyticsEvent event) throws EventReportException;

   public static class EventReportException extends RuntimeException {
      private static final long serialVersionUID = 1L;

      public EventReportException(String message, Throwable cause) {
         super(message, cause);
      }
   }
}
