/*
 * Shows a web view experience either as a shard inside an existing host activity or in this
 * dedicated activity. The result is reported through a local broadcast. launch() picks the path:
 * if the parent has a lifecycle emitter, it builds the shard in place and registers it as a
 * listener. Otherwise it starts this activity with the config and response id as extras, which
 * createShard() reads back. The static shard field is shared by both paths. listenForResult()
 * installs a one-shot receiver that turns the broadcast's string array into a status for the
 * caller's callback.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;

import java.util.ArrayList;

public class RalnevanWebViewActivity
		extends ShardHostActivity
{
	public interface ResultCallback
	{
		public void onResult(DismissableAPIStatus status, int errorCode, String errorDescription);
	}

  /**
   * Static, so it holds only the most recently created shard; a later launch replaces the
   * reference, and the dedicated-activity path clears it on dismissal.
   */
  private static RalnevanWebViewActivityShard shard;

  /**
   * responseId is the key that listenForResult() later matches against the "responseId" extra of
   * the result broadcast.
   */
  public static void launch(final Activity parent, RalnevanWebViewConfig config, String responseId)
  {
    final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(parent);

    if (emitter != null)
    {
      Logger.warn("RalnevanWebViewActivity", "Creating Ralnevan WebView in host activity.");
      shard = new RalnevanWebViewActivityShard(parent, config, responseId,
          new RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback()
          {
            @Override
            public void onCreated()
            {
              Logger.info("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onCreate()");
            }

            @Override
            public void onDismissed()
            {
              if (shard != null)
              {
                  shard.getResultAction();
              }
              // The static field is read when dismissal happens, not when this callback was
              // created.
              emitter.removeListener(shard);
            }
          });
      // The listener is added before startOnUiThread(), which may end the shard at once (no
      // network) and remove it.
      emitter.addListener(shard);
      shard.startOnUiThread();
    }
    else
    {
      Logger.warn("RalnevanWebViewActivity", "Creating Ralnevan WebView in our own activity.");

      // The config travels as a Parcelable extra, so the new activity gets a copy rebuilt by
      // RalnevanWebViewConfig's Parcel constructor rather than the same object.
      Intent intent = new Intent(parent, RalnevanWebViewActivity.class);
      intent.putExtra("response_id", responseId);
      intent.putExtra("webview_config", config);
      parent.startActivity(intent);
    }
  }

	@Override
	protected void createShard()
	{
		Logger.warn("RalnevanWebViewActivity", "RalnevanWebViewActivity onCreate()");
		
		final Intent intent = getIntent();
		// These extra keys must match the ones launch() writes, or config and responseId arrive as
		// null.
		RalnevanWebViewConfig config = intent.getParcelableExtra("webview_config");
		String responseId = intent.getStringExtra("response_id");

		shard = new RalnevanWebViewActivityShard(this, config, responseId, new RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback()
		{
			@Override
			public void onCreated()
			{
				Logger.info("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onCreate()");
				// Passing 0 for both animations suppresses the window transition animation.
				RalnevanWebViewActivity.this.overridePendingTransition(0, 0);
			}
			
			@Override
			public void onDismissed()
			{
				// The isFinishing() guard makes repeated dismissals call finish() and clear shard
				// only once.
				if (!RalnevanWebViewActivity.this.isFinishing()) {
					Logger.info("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onFinish()");
					RalnevanWebViewActivity.this.finish();
					RalnevanWebViewActivity.this.overridePendingTransition(0, 0);
					shard = null;
				}
			}
		});
		setLifeCycleHandler(shard);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onSaveInstanceState()");
		super.onSaveInstanceState(state);
		// Keep the saved state bundle from being empty
		if (state.isEmpty())
		{
			// Only the entry's presence matters; nothing shown reads it back.
			state.putBoolean("PleaseMagicallyFixAllBuggedAndroids", true);
		}
	}
	
	/**
	 * This and the other lifecycle overrides below only log and then defer to the base class.
	 */
	@Override
	public void onResume() {
		Logger.warn("RalnevanWebViewActivity", "RalnevanWebViewActivity onResume()");
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		Logger.warn("RalnevanWebViewActivity", "RalnevanWebViewActivity onBackPressed()");
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		Logger.warn("RalnevanWebViewActivity", "RalnevanWebViewActivity onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		Logger.warn("RalnevanWebViewActivity", "RalnevanWebViewActivity onStop()");
		super.onStop();
	}

	@Override
	public void onStart() {
		Logger.warn("RalnevanWebViewActivity", "RalnevanWebViewActivity onStart()");
		super.onStart();
	}
	
	/**
	 * The receiver is registered on the application context and ignores any broadcast whose
	 * "responseId" extra is missing or different. It unregisters only after handling a matching
	 * one, so it stays active until that arrives.
	 */
	public static void listenForResult(final String responseId, final ResultCallback callback)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(RalnevanWebViewActivityShard.getResultAction());
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String intentResponseId = intent.getStringExtra("responseId");
				if (intentResponseId != null && intentResponseId.equals(responseId))
				{
					Logger.info("RalnevanWebViewActivity", "Received broadcast result for " + responseId);
					DismissableAPIStatus status;
					
					ArrayList<String> responseArray = intent.getStringArrayListExtra("array");
					// -1 marks a missing or empty array, which is reported as dismiss.
					int ordinal = -1;
					if (responseArray != null && responseArray.size() > 0)
					{
						// Element 0 must be a decimal string; a non-numeric value throws
						// NumberFormatException out of onReceive.
						ordinal = Integer.parseInt(responseArray.get(0));
					}
					if (ordinal != -1)
					{						
						// The number indexes values(), so the sender must use the enum's
						// declaration order; an index outside that range throws
						// ArrayIndexOutOfBoundsException.
						status = DismissableAPIStatus.values()[ordinal];
					}
					else
					{
						status = DismissableAPIStatus.dismiss;
					}
					switch (status)
					{
						case success:
						{
							Logger.info("RalnevanWebViewActivity", "Success!");
							callback.onResult(DismissableAPIStatus.success, 0, null);
						}
						break;
						
						case error:
						{
							String errorMessage = "";
							// Error layout: element 1 is the description (default ""), element 2
							// the code as text (default "-1"). For example, a code of "abc" fails
							// to parse, is logged, and -1 is passed on.
							if (responseArray != null && responseArray.size() > 1)
							{
								errorMessage = responseArray.get(1);
							}
							String apiErrorCode = "-1";
							if (responseArray != null && responseArray.size() > 2)
							{
								apiErrorCode = responseArray.get(2);
							}
							Logger.info("RalnevanWebViewActivity", "Failure!");
							Logger.info("RalnevanWebViewActivity", "   Error code: " + apiErrorCode);
							Logger.info("RalnevanWebViewActivity", "   Error desc: " + errorMessage);
							
							int errorCode = -1;
							try
							{
								errorCode = Integer.parseInt(apiErrorCode);
							}
							catch (NumberFormatException e)
							{
								Logger.error("RalnevanWebViewActivity", "Web view sent an error code we didn't expect! (" + apiErrorCode + ")");
							}
							
							callback.onResult(DismissableAPIStatus.error, errorCode, errorMessage);
							break;
						}
						
						// Any other status, including dismiss itself, is reported as dismiss with
						// code 0 and a null description.
						default:
						{
							callback.onResult(DismissableAPIStatus.dismiss, 0, null);
						}
						break;
					}
					// Unregistering inside the matching branch makes the receiver one-shot for
					// this responseId.
					LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).unregisterReceiver(this);
				}
			}
		};
		LocalBroadcastManager.getInstance(Ralnevan.__private.getContext()).registerReceiver(receiver, filter);
	}
}
