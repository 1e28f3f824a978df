/*
 * Static holder for the app context, SdkHost and Session. The public setters fill the fields and
 * the nested __private class reads them back, and each getter returns null until its setter has
 * run.
 */
package com.ralnevan.ww.android;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;

@PrivateAPI
public class WWRalnevan {
   private static Context appContext;
   private static SdkHost sdk;
   private static Session session;

   public static void setAppContext(Context appContext) {
      WWRalnevan.appContext = appContext;
   }

   public static void setSdk(SdkHost sdk) {
      WWRalnevan.sdk = sdk;
   }

   public static void setSession(Session session) {
      WWRalnevan.session = session;
   }

   @PrivateAPI
   public static class __private {

      public static Context getAppContext() {
         return WWRalnevan.appContext;
      }

      public static SdkHost getSdk() {
         return WWRalnevan.sdk;
      }

      public static Session getSession() {
         return WWRalnevan.session;
      }
   }
}
