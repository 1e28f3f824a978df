/*
 * Opens the player inviter web view and turns its result into a CancelableAPIStatus for the
 * caller. openPlayerInviter first checks the session, the network and the shared UI flag. It then
 * tags the request with a random responseId, registers a local receiver for the web view shard's
 * result action, reports an analytics event and launches the web view. The receiver clears the UI
 * flag and calls back once, when a broadcast with the matching id arrives.
 */
package com.ralnevan.ww.android.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.PlayerInviterEvent;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience;
import com.ralnevan.global.android.util.Logger;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Provides access to services, such as the Player Inviter, provided by the Ralnevan platform.
 */
@PublicAPI
public class Service extends CommonAPIBase {

    /**
     * Result code for showing the bank UI.
     */
    public static final int RESULT_CODE_SHOW_BANK_UI = 11000;


   /**
    * A shared flag so that only one Ralnevan UI shows at a time; it is set here and cleared when the
    * matching result arrives.
    */
   static final Ralnevan.__private.RalnevanUIBoolean uiGuard = Ralnevan.__private.uiShowingFlag;

   @PublicAPI
   public interface IOpenPlayerInviterCallback {
      public void onComplete(CancelableAPIStatus status, Error error);
   }

   public static void openPlayerInviter(final Activity activity, final IOpenPlayerInviterCallback callback) {
      // The checks run in this order, and each returns after its error callback. The UI flag is
      // claimed last, so a failed session or network check never leaves it set.
      if(!__private.isLoggedIn()) {
         callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION));
		 return;
      }
      if(!Ralnevan.__private.isNetworkAvailable()){
         callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
         return;
      }
      // compareAndSet claims the flag atomically. If another Ralnevan UI already holds it, this
      // call fails with UI_ACTIVITY_ALREADY_SHOWING instead of opening a second one.
      if(!uiGuard.compareAndSet(false, true)){
         callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
         return;
      }

      // A fresh UUID ties this call to its own result broadcast.
      final String responseId = UUID.randomUUID().toString();

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(RalnevanWebViewActivityShard.getResultAction());
      BroadcastReceiver resultReceiver = new BroadcastReceiver(){
         @Override
         public void onReceive(Context ctx, final Intent intent) {
            String intentResponseId = intent.getStringExtra("responseId");
            // Broadcasts with a different id are meant for other calls and are ignored; the
            // receiver goes once its own result has come.
            if(intentResponseId != null && intentResponseId.equals(responseId)){
               Log.v("Service", "Received broadcast result.");
               LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).unregisterReceiver(this);
               uiGuard.set(false);
               int result = -1;
               // The result arrives as a list of strings: element 0 is the status index, element 1
               // the error JSON and element 2 the error code.
               ArrayList<String> resultArray = intent.getStringArrayListExtra("array");
               if (resultArray != null && resultArray.size() > 0) {
                  result = Integer.parseInt(resultArray.get(0));
               }

               // If there is no status index, the result is treated as a cancel.
               CancelableAPIStatus status = CancelableAPIStatus.cancel;

               if (result != -1) {
                  // The index selects a constant by its position in the enum's declared order, so
                  // it depends on the order in which CancelableAPIStatus declares its constants.
                  status = (CancelableAPIStatus.class.getEnumConstants())[result];
               }

               if(status == CancelableAPIStatus.error) {
                  String errorJson = "";
                  if(resultArray != null && resultArray.size() > 1) {
                     errorJson = resultArray.get(1);
                  }
                  int code;
                  try {
                     // A missing or non-numeric code falls back to -1. For example, a list with
                     // only a status and an error JSON gives ServerError(-1, json), and a missing
                     // JSON gives an empty string.
                     code = Integer.parseInt(resultArray != null && resultArray.size() > 2? resultArray.get(2): "-1");
                  } catch (NumberFormatException e) {
                     code = -1;
                  }
                  callback.onComplete(status, new ServerError(code, errorJson));
               }else{
                  callback.onComplete(status, null);
               }
            }
         }
      };
      // The receiver is registered before the launch, so the result cannot arrive before anything
      // is listening.
      LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(resultReceiver, intentFilter);
      try {
         Ralnevan.__private.getEventReporter().report(new PlayerInviterEvent("Facebook"));
      } catch (IEventReporter.EventReportException e) {
         Logger.error("Service", "Error constructing event", e);
         throw new RuntimeException(e);
      }
      // The web view is launched with the same responseId that the receiver matches on, as an
      // animated drawer with dismissal disabled.
      RalnevanWebViewActivity.launch(activity,
                                   new RalnevanWebViewConfig()
                                   .setExperienceIds("PlayerInviter", "Facebook")
                                   .setPresentationMode(RalnevanWebViewExperience.PresentationMode.Drawer)
                                   .setOptions(null)
                                   .disableDismissable()
                                   .setAnimated(true), responseId);
   }
}
