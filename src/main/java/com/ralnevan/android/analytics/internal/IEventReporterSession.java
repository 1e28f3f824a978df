/*
 * One analytics session: an id, a single login, a flush, raw and by-name reporting, and a close.
 * EventReporterSessionFactory.setUser logs in each session whose isOpen is true and drops the
 * others.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IEventReporter;

public interface IEventReporterSession extends IEventReporter {

   String getSessionId();

   void login(long loginTime, String userId) throws AlreadyLoggedInException;

   void flush();

   void reportRaw(String eventString) throws IEventReporter.EventReportException;

   void reportEvent(String eventName) throws IEventReporter.EventReportException;

   void close() throws Exception;

   boolean isOpen();
}
