/*
 * Opens a named analytics span; AnalyticsActivity starts its session here.
 */
package com.ralnevan.android.analytics;

public interface IAnalyticsActivity {

   void onStart();
}
