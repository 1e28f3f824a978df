/*
 * A single shared registry that passes the app's pause, resume, stop and restart hooks to each
 * added AnalyticsActivity, in the order they were added. Pause and stop close each activity's
 * session, and resume and restart open a new one where none is open. Each method locks the
 * instance, so an add can't change the list during a loop.
 */
package com.ralnevan.android.analytics.internal;

import java.util.ArrayList;

/**
 * Forwards the app's lifecycle hooks to every AnalyticsActivity created.
 */
public final class AnalyticsActivityManager {
   private static final AnalyticsActivityManager instance = new AnalyticsActivityManager();
   /**
    * Entries are added and never removed here, so every activity ever added keeps getting the
    * hooks.
    */
   private final ArrayList<AnalyticsActivity> activities = new ArrayList<AnalyticsActivity>();

   public static AnalyticsActivityManager getInstance() {
      return instance;
   }

   public synchronized void addActivity(AnalyticsActivity activity) {
      this.activities.add(activity);
   }

   public synchronized void onPause() {
      for(AnalyticsActivity activity : this.activities) {
         activity.onPause();
      }
   }

   public synchronized void onResume() {
      for(AnalyticsActivity activity : this.activities) {
         activity.onResume();
      }
   }

   public synchronized void onStop() {
      for(AnalyticsActivity activity : this.activities) {
         activity.onStop();
      }
   }

   public synchronized void onRestart() {
      for(AnalyticsActivity activity : this.activities) {
         activity.onRestart();
      }
   }
}
