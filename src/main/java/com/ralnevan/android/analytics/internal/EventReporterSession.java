/*
 * Turns analytics events into JSON and queues each one on the executor. On the worker thread, a
 * PC-sourced request with a payload gets a distribution entry, every event processor is run in
 * list order, and the result is serialized and handed to the PipeSender. Construction copies the
 * caller's processors, puts an optional login processor in front of them and a SessionIdProcessor
 * after them, and reports a session start event at once. The executor and sender must therefore
 * already accept work when the constructor runs. close reports an end event and then queues the
 * sender's shutdown behind it.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.models.JSONBuilder;
import com.ralnevan.global.android.util.DistributionUtil;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.HttpResponseListener;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventReporterSession implements IEventReporterSession {
   private ExecutorService executor;
   private PipeSender sender;
   private Context context;
   /**
    * A copy-on-write list lets dispatch tasks iterate on the executor thread while login appends
    * from another thread. Each iterator sees a snapshot, so an iteration never throws
    * ConcurrentModificationException.
    */
   private CopyOnWriteArrayList<EventProcessor> eventProcessors;
   private String sessionId;

   public EventReporterSession(ExecutorService executor, PipeSender sender, Iterable<EventProcessor> eventProcessors, long loginTime, String userId, String gameIdKey, String sessionStartEventId, Context context) throws IEventReporter.EventReportException {
      this.eventProcessors = new CopyOnWriteArrayList<EventProcessor>();
      // Placed at index 0, so it runs before every other processor on each request; its presence
      // also makes any later login call throw.
      this.eventProcessors.add(new UserLoginEvent(loginTime, userId));
      this.init(executor, sender, eventProcessors, gameIdKey, sessionStartEventId, context);
   }

   public EventReporterSession(ExecutorService executor, PipeSender sender, Iterable<EventProcessor> eventProcessors, String gameIdKey, String sessionStartEventId, Context context) throws IEventReporter.EventReportException {
      this.eventProcessors = new CopyOnWriteArrayList<EventProcessor>();
      this.init(executor, sender, eventProcessors, gameIdKey, sessionStartEventId, context);
   }

   private void init(ExecutorService executor, PipeSender sender, Iterable<EventProcessor> eventProcessors, String gameIdKey, String sessionStartEventId, Context context) throws IEventReporter.EventReportException {
      this.context = context;
      this.executor = executor;
      this.sender = sender;
      Iterator<EventProcessor> eventProcessorIterator = eventProcessors.iterator();

      while(eventProcessorIterator.hasNext()) {
         EventProcessor eventProcessor = eventProcessorIterator.next();
         this.eventProcessors.add(eventProcessor);
      }

      // The id is read once here and cached, so getSessionId never asks the processor again.
      SessionIdProcessor sessionIdProcessor = new SessionIdProcessor(gameIdKey);
      this.eventProcessors.add(sessionIdProcessor);
      this.sessionId = sessionIdProcessor.getSessionId();
      SessionStartEvent sessionStartEvent = new SessionStartEvent(sessionStartEventId);
      // This already submits a dispatch task, which is why executor, sender and the processor list
      // are set above; a conversion failure makes the constructor throw EventReportException.
      this.report(sessionStartEvent);
   }

   @Override
   public final String getSessionId() {
      return this.sessionId;
   }

   @Override
   public final void login(long loginTime, String userId) throws AlreadyLoggedInException {
      // Only one UserLoginEvent may exist per session, whether added by the constructor or here.
      UserLoginEvent existingLoginEvent = null;
      Iterator<EventProcessor> eventProcessorIterator = this.eventProcessors.iterator();

      while(eventProcessorIterator.hasNext()) {
         EventProcessor eventProcessor = eventProcessorIterator.next();
         if(eventProcessor instanceof UserLoginEvent) {
            existingLoginEvent = (UserLoginEvent)eventProcessor;
            break;
         }
      }

      if(existingLoginEvent != null) {
         throw new AlreadyLoggedInException("User already logged in");
      } else {
         UserLoginEvent userLoginEvent = new UserLoginEvent(loginTime, userId);
         // Appended after the SessionIdProcessor. Dispatch tasks take their iterator when they
         // run, so events queued but not yet processed also get the login processor.
         this.eventProcessors.add(userLoginEvent);
      }
   }

   /**
    * Nothing is buffered here; each event goes out as soon as the executor runs its task.
    */
   @Override
   public final void flush() {
   }

   @Override
   public final void report(IAnalyticsEvent event) throws IEventReporter.EventReportException {
      try {
         // Conversion happens on the caller's thread, so a bad event throws to the caller, while
         // processing and sending failures are only logged.
         JSONBuilder builder = new JSONBuilder();
         final JSONObject request = builder.toJSONObject(event);
         this.dispatch(request);
      } catch (JSONBuilder.JSONConversionException e) {
         throw new IEventReporter.EventReportException("Error constructing event request", e);
      }
   }

   @Override
   public final void reportEvent(String eventName) throws IEventReporter.EventReportException {
      this.report(new AnalyticsEvent(eventName));
   }

   @Override
   public final void reportRaw(String eventString) throws IEventReporter.EventReportException {
      try {
         // The string must parse as a JSON object or EventReportException is thrown; it skips
         // JSONBuilder but still goes through the processors.
         final JSONObject request = new JSONObject(eventString);
         this.dispatch(request);
      } catch (JSONException e) {
         throw new IEventReporter.EventReportException("Error constructing event request", e);
      }
   }

   /**
    * Returns as soon as the task is queued; processors then change the same request object in
    * place on the executor thread.
    */
   private void dispatch(final JSONObject request) throws IEventReporter.EventReportException {
      this.executor.submit(new Runnable() {
         @Override
         public final void run() {
            String requestString = "";

            try {
               // Only an exact "PC" source with an evpl key qualifies, for example a RevenueEvent
               // with a payload. If evpl is not an object, getJSONObject throws and the event is
               // dropped below.
               if(request.has("srcty") && "PC".equals(request.getString("srcty")) && request.has("evpl")) {
                  JSONObject payload = request.getJSONObject("evpl");
                  payload.put("distribution", DistributionUtil.getDistributionName(EventReporterSession.this.context));
               }

               Iterator<EventProcessor> processorIterator = EventReporterSession.this.eventProcessors.iterator();

               while(processorIterator.hasNext()) {
                  EventProcessor eventProcessor = processorIterator.next();
                  eventProcessor.process(request);
               }

               // If enrichment or any processor throws, the event is logged and never sent.
               requestString = request.toString();
            } catch (Exception e) {
               Logger.error("EventReporterSession", "Exception sending event:", e);
               return;
            }


            try {
               // The listener is empty, so the HTTP response is ignored.
               EventReporterSession.this.sender.send(requestString, new HttpResponseListener() {
               });
            } catch (Exception e) {
               Logger.error("EventReporterSession", "Exception sending event:", e);
            }

         }
      });
   }

   @Override
   public final void close() throws Exception {
      synchronized(this) {
         SessionEndEvent sessionEndEvent = new SessionEndEvent();
         this.report(sessionEndEvent);
         // The end event is sent from the executor, so the sender is closed there after it.
         this.executor.submit(new Runnable() {
            @Override
            public final void run() {
               try {
                  EventReporterSession.this.sender.close();
               } catch (Exception e) {
                  Logger.error("EventReporterSession", "Exception closing sender:", e);
               }
            }
         });
      }
   }

   @Override
   public final boolean isOpen() {
      // Reports the sender's state only, so it turns false only once the queued close task has
      // run.
      return this.sender.isOpen();
   }
}
