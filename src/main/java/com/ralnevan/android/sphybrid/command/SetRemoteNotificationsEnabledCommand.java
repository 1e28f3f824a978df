package com.ralnevan.android.sphybrid.command;

import android.app.ProgressDialog;

import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

@Deprecated
public class SetRemoteNotificationsEnabledCommand implements Command {
	private static String TAG = "SetRemoteNotificationsEnabledCommand";
	/**
	 * Sent to the page as errorCode whenever the platform reports an error.
	 */
	public static int ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = 1002;

	private Dot activity;
	private String callbackId;
	private ProgressDialog mDialog;

	@Override
	public String getName() {
		return "/set_remote_notifications_enabled";
	}

	@Override
	public String getJSInterface() {
		// The page callback receives only the error argument; errorCode 1002 produces an error
		// object, and a null errorCode makes error null.
		return "(function(){" +
				"window.sphybrid.setRemoteNotificationsEnabledCallback = document.createElement('div');" +
				"window.sphybrid.setRemoteNotificationsEnabled = function(enable, callback){" +
				"    var callbackId = window.sphybrid.callbackRegistry.length;" +
				"    window.sphybrid.callbackRegistry[callbackId] = callback;" +
				"    location.href=\"sphybrid://"+ this.getName() + "#" + "enable=\" + enable + \"&cbid=\" + callbackId;" +
				"  };" +
				"window.sphybrid.setRemoteNotificationsEnabledCallback.addEventListener(" +
				"  'onSetRemoteNotificationsEnabledComplete', function(event) {" +
				"    window.sphybrid.callbackRegistry[event.callbackId].call(this, event.error);" +
				"  }, false);" +

				"window.sphybrid.setRemoteNotificationsEnabledCallback.dispatchCompleteEvent = " +
				"  function(callbackId, errorCode, description){" +
				"    var onCompleteEvent = document.createEvent(\"Event\");" +
				"    onCompleteEvent.initEvent(\"onSetRemoteNotificationsEnabledComplete\", true, true);" +
				"    onCompleteEvent.callbackId = callbackId;" +
				"    if(errorCode){" +
				"      onCompleteEvent.error = {};" +
				"      onCompleteEvent.error.errorCode = errorCode;" +
				"      onCompleteEvent.error.description = description;" +
				"    } else {" +
				"      onCompleteEvent.error = null;" +
				"    }" +
				"    window.sphybrid.setRemoteNotificationsEnabledCallback.dispatchEvent(onCompleteEvent);" +
				"  }; })();";
	}

	@Override
	public void execute(Dot activity,final Map<String, String> params) {

		this.activity = activity;

		activity.getGameViewController().addMaskView();

		if (mDialog == null) {
			mDialog = new ProgressDialog(activity);
			mDialog.setCancelable(false);
		}
		mDialog.setMessage("setting remote notification enabled...");
		mDialog.show();
		// The raw cbid text is kept here and parsed only when the result is dispatched.
		this.callbackId = params.get("cbid");

		Log.i(TAG,"callbackId: " +callbackId);
		// parseBoolean is true only for "true" in any letter case; a missing value or "1" gives
		// false and disables notifications.
		final boolean enable = Boolean.parseBoolean(params.get("enable"));

		Log.d(TAG, "execute SetRemoteNotificationsEnabledCommand");
		PlatformProxy.setRemoteNotificationsEnabled(enable, new PlatformSuccessCallback() {

			@Override
			public void onSuccess() {

				Log.i(TAG , "Set Notification Enabled: Success");
				notifySuccess();
			}

			@Override
			public void onError(PlatformError error) {
				Log.i(TAG , "Set Notification Enabled: Error " + error.getDescription());
				notifyError(new WGFError(ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED,error.getDescription()));
			}
		});
	}

	public void notifySuccess(){
		// errorCode == null -> success
		String errorCode = "null";
		String description = "null";
		notifyComplete(errorCode, description);
	}

	public void notifyError(WGFError error){
		notifyComplete(String.valueOf(error.getCode()), error.getDescription());
	}

	private void notifyComplete(String errorCode, String description) {

		// Dialog and mask are cleared for success and error alike before the page is told.
		mDialog.dismiss();

		activity.getGameViewController().removeMaskView();

		// escape the description so it stays inside the single-quoted JS string
		String escapedDescription = String.valueOf(description).replace("\\", "\\\\")
				.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		activity.getGameViewController().getWebView().invokeJS("if(window.sphybrid && window.sphybrid.setRemoteNotificationsEnabledCallback) " +
				" window.sphybrid.setRemoteNotificationsEnabledCallback.dispatchCompleteEvent(" +callbackIdLiteral(this.callbackId)+","
				+ errorCode + ",'" + escapedDescription + "');");
	}

	/**
	 * A numeric cbid is re-rendered as a number, so "5" becomes 5; a missing or non-numeric value
	 * becomes the literal null.
	 */
	private static String callbackIdLiteral(String callbackId) {
		try {
			return String.valueOf(Long.parseLong(callbackId));
		} catch (NumberFormatException e) {
			return "null";
		}
	}

}
