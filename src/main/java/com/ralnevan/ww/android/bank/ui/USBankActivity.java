/*
 * Shows the bank screen through a USBankShard, either in its own activity or inside a host
 * activity that has a lifecycle emitter, and passes its outcome back to the caller. The shard's
 * result comes as a local "USBankActivity.Result" broadcast. The receiver built in show maps it to
 * the response handler on the UI thread, then answers with a synchronous
 * "USBankActivity.ShardResultReceived" broadcast that carries the same responseId.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

public class USBankActivity extends ShardHostActivity {

   @Override
   protected void initShard() {
      super.initShard();
      // The listener finishes this activity when the shard reports that it is done.
      this.setShard(new USBankShard(this, getIntent(), new USBankShard.OnFinishListener() {
         @Override
         public void onFinish() {
            finish();
         }
      }));
   }

   @Override
   protected void onPreCreate() {
      super.onPreCreate();
      // Android accepts window features only before the content view is set, so this call must
      // stay ahead of it.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
   }

   public static void show(Activity activity,
                           IBankAnalyticsManager analyticsManager,
                           IRalnevanHttpResponseHandler.OnDialogResponseHandler responseHandler) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("USBankActivity.Result");
      BroadcastReceiver resultReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context ctx, final Intent intent) {
            final USFriendPickerActivity.ResultType result = (USFriendPickerActivity.ResultType) intent.getExtras().get("resultType");

            // The receiver removes itself on the first result it gets, so each show call handles
            // exactly one result.
            LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).unregisterReceiver(this);
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // Only DISMISS and ERROR reach the handler. Any other result type is passed
                  // over, but the release broadcast below is still sent.
                  switch (result) {
                     case DISMISS:
                        responseHandler.onDismiss();
                        break;
                     case ERROR:
                        Error error = (Error) intent.getExtras().get("error");
                        responseHandler.onError(error);
                        break;
                     default:
                        break;
                  }

                  Intent shardUIReleaseIntent = new Intent("USBankActivity.ShardResultReceived");

                  shardUIReleaseIntent.putExtra("responseId", intent.getStringExtra("responseId"));

                  // sendBroadcastSync delivers the result immediately.
                  LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).sendBroadcastSync(shardUIReleaseIntent);
               }
            });
         }
      };

      // When no analytics manager is given, a default one is built, so the intent always carries
      // one.
      IBankAnalyticsManager bankAnalytics = (analyticsManager == null ? BankAnalytics.getInstance().createManager(true, false) :
              analyticsManager);

      LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(resultReceiver, intentFilter);

      final Intent intent = new Intent(activity, USBankActivity.class)
              .putExtra("analytics", bankAnalytics);
      final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
      // With an emitter, the shard runs inside the caller's own activity: it starts at once and
      // then gets the host's lifecycle events. Its finish listener is null because there is no
      // activity of its own to close. Without an emitter, a new USBankActivity starts and builds
      // its shard in initShard.
      if(null != emitter){
         final USBankShard shard = new USBankShard(activity, intent, null);
         shard.start();
         emitter.addListener(shard);
      }else{
         activity.startActivity(intent);
      }
   }
}
