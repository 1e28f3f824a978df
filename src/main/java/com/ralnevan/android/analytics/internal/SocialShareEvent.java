package com.ralnevan.android.analytics.internal;

/**
 * A share or invite dialog shown: the share type ("facebookself", "facebookfriend"), the game's
 * event parameter and the reward campaign code.
 */
public class SocialShareEvent extends AnalyticsEvent {

   /**
    * Null arguments are left out, so the payload may lack type, param or code.
    */
   public SocialShareEvent(String shareType, String eventParam, String rewardCode) {
      super("SOC", "SOCIALSHARE", payload("type", shareType, "param", eventParam, "code", rewardCode));
   }
}
