/*
 * Serves the page's request for the remote-notification setting. Its script gives the page
 * window.sphybrid.getRemoteNotificationsEnabled(callback), which stores the callback in
 * callbackRegistry and navigates to a sphybrid URL carrying the callback's index as cbid. execute
 * masks the view, shows a non-cancelable progress dialog and queries PlatformProxy. On either
 * outcome, notifyComplete removes both and calls dispatchCompleteEvent in the page, whose event
 * listener invokes the stored callback. activity and callbackId are kept in fields between execute
 * and the reply, so overlapping calls on one instance share them.
 */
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
public class GetRemoteNotificationsEnabledCommand implements Command {
  private static String TAG = "GetRemoteNotificationsEnabledCommand";

  /**
   * Sent to the page as errorCode when the platform reports a failure.
   */
  public static int ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = 1001;
  
  private Dot activity;
  /**
   * Holds cbid from the latest execute; it is null when the URL carried none.
   */
  private String callbackId;  
  /**
   * Created on the first execute and reused; notifyComplete relies on execute having set it.
   */
  private ProgressDialog mDialog;

  @Override
  public String getName() {
    return "/get_remote_notifications_enabled";
  }

  @Override
  public String getJSInterface() {
    // The script assumes window.sphybrid and its callbackRegistry already exist. Because each
    // callbackId is the registry length before insertion, successive calls get 0, 1, 2 and so on.
    return "(function(){window.sphybrid.getRemoteNotificationsEnabledCallback = document.createElement('div');" +
        "window.sphybrid.getRemoteNotificationsEnabled = function(callback){" +
        "    var callbackId = window.sphybrid.callbackRegistry.length;" +
        "    window.sphybrid.callbackRegistry[callbackId] = callback;" +
        "    location.href=\"sphybrid://"+getName()+"#cbid=\" + callbackId;" +
        "  };" +
        "window.sphybrid.getRemoteNotificationsEnabledCallback.addEventListener(" +
        "  'onGetRemoteNotificationsEnabledComplete', function(event) {" +
        "    window.sphybrid.callbackRegistry[event.callbackId].call(" +
        "      this, event.error, event.ralnevanEnabled, event.deviceEnabled);" +
        "  }, false);" +
        "window.sphybrid.getRemoteNotificationsEnabledCallback.dispatchCompleteEvent =" +
        "   function(callbackId, errorCode, description, ralnevanEnabled, deviceEnabled){" +
        "    var onCompleteEvent = document.createEvent(\"Event\");" +
        "    onCompleteEvent.initEvent(\"onGetRemoteNotificationsEnabledComplete\", true, true);" +
        "    onCompleteEvent.callbackId = callbackId;" +
        "    if(errorCode){" +
        "      onCompleteEvent.error = {};" +
        "      onCompleteEvent.error.errorCode = errorCode;" +
        "      onCompleteEvent.error.description = description;" +
        "    } else {" +
        "      onCompleteEvent.error = null;" +
        "      onCompleteEvent.ralnevanEnabled = ralnevanEnabled;" +
        "      onCompleteEvent.deviceEnabled = deviceEnabled;" +
        "    }" +
        "    window.sphybrid.getRemoteNotificationsEnabledCallback.dispatchEvent(onCompleteEvent);" +
        "  }; })();";
  }
 
  @Override
  public void execute(final Dot activity, Map<String, String> hash) {
    this.activity = activity;
    activity.getGameViewController().addMaskView();
    
    if(mDialog == null) {
      mDialog = new ProgressDialog(activity);
      mDialog.setCancelable(false);
    }
    mDialog.setMessage("getting remote notification enabled...");
    mDialog.show();
    

    callbackId = hash.get("cbid");
    Log.d(TAG, "execute GetRemoteNotificationsEnabledCommand");
    PlatformProxy.getRemoteNotificationsEnabled(new PlatformSuccessCallback() {

      @Override
      public void onSuccess() {
      }

      @Override
      public void onSuccess(boolean ralnevanEnabled) {
        boolean deviceEnabled = ralnevanEnabled; //@TODO need fix
        Log.i(TAG,"Get Notification Enabled: "+ralnevanEnabled + ", " + deviceEnabled);
        notifySuccess(ralnevanEnabled, deviceEnabled);
      }

      @Override
      public void onError(PlatformError platformError) {
        notifyError(
            new WGFError(ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED, 
                platformError.getDescription()));
      }
    });
  }

  public void notifySuccess(boolean ralnevanEnabled, boolean deviceEnabled) {
    // Passed as the bare JS token null, so errorCode is falsy in the page and the success branch
    // fills in both flags.
    String errorCode = "null";
    String description = "null";
    notifyComplete(errorCode, description, ralnevanEnabled, deviceEnabled);
  }

  public void notifyError(WGFError error) {
    // For example, a platform failure is sent as 1001, which is truthy, so the page builds an
    // error object and the two flags stay false.
    notifyComplete(String.valueOf(error.getCode()),
        error.getDescription(),false,false);
  }
  
  private void notifyComplete(String errorCode,
      String description,boolean ralnevanEnabled, boolean deviceEnabled) {
    mDialog.dismiss();
    activity.getGameViewController().removeMaskView();
    // escape the description so it stays inside the single-quoted JS string
    String escapedDescription = description == null ? null : description.replace("\\", "\\\\")
        .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    String callbackIdLiteral = toCallbackIdLiteral(callbackId);
    // The guard avoids a script error if the page has not loaded the interface. A null description
    // arrives in the page as the text 'null'.
    activity.getGameViewController().getWebView().invokeJS(
      "if(window.sphybrid && window.sphybrid.getRemoteNotificationsEnabledCallback) " +
      " window.sphybrid.getRemoteNotificationsEnabledCallback.dispatchCompleteEvent(" +
              callbackIdLiteral+","+errorCode+",'"+escapedDescription+"',"+ralnevanEnabled+","+deviceEnabled +
      ");");
  }

  /**
   * Digits pass through as a number, anything else becomes a quoted, escaped string, and null
   * stays null. For example, "3" gives 3 and "a'b" gives 'a\'b'.
   */
  private static String toCallbackIdLiteral(String value) {
    if (value == null) {
      return "null";
    }
    if (value.matches("\\d+")) {
      return value;
    }
    return "'" + value.replace("\\", "\\\\").replace("'", "\\'")
        .replace("\n", "\\n").replace("\r", "\\r") + "'";
  }
}
