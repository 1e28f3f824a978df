package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.global.android.util.Logger;

/**
 * A named span of use: it holds an analytics session while its activity is in the foreground,
 * opened on start, resume and restart, and closed on pause and stop.
 */
public class AnalyticsActivity implements IAnalyticsActivity {
   private final String name;
   private final EventReporterSessionFactory sessionFactory;
   private IEventReporterSession session;

   public AnalyticsActivity(String name, EventReporterSessionFactory sessionFactory) {
      this.name = name;
      this.sessionFactory = sessionFactory;
   }

   /**
    * A second start while a session is open keeps that session, so resume and restart after start
    * open no extra one.
    */
   @Override
   public synchronized void onStart() {
      if(this.session == null) {
         this.session = this.sessionFactory.newSession(this.name);
      }
   }

   public void onResume() {
      this.onStart();
   }

   public void onRestart() {
      this.onStart();
   }

   /**
    * Pausing closes the session like a stop; the next resume opens a new one.
    */
   public void onPause() {
      this.onStop();
   }

   /**
    * The session is dropped even when close throws, so the next start always asks the factory for
    * a new session.
    */
   public synchronized void onStop() {
      if(this.session != null) {
         try {
            this.session.close();
         } catch (Exception e) {
            Logger.error("AnalyticsActivity", "Exception closing session:", e);
         }
         this.session = null;
      }
   }
}
