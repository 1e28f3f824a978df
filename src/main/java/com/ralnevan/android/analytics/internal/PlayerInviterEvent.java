package com.ralnevan.android.analytics.internal;

/**
 * The player inviter screen opened for a service ("Facebook").
 */
public class PlayerInviterEvent extends AnalyticsEvent {

   /**
    * Class "SOC"; a null service leaves the payload empty.
    */
   public PlayerInviterEvent(String service) {
      super("SOC", "PLAYERINVITER", payload("service", service));
   }
}
