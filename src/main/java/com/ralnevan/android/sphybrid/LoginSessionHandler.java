/*
 * Runs a two-step login. It posts the optional parameters to the request-token URL, takes
 * oauth_token from the JSON reply and passes it to PlatformProxy.authorizeToken, then posts the
 * returned verifier with that token to the create-session URL. On a successful reply it copies the
 * session cookies into the WebView before calling onComplete.onSuccess. Both posts share one
 * AsyncHttpClient that is bound to the activity, so cancelRequests stops either step. Every
 * failure reaches the caller as a WGFError, except an HTTP 503, which boots the game through
 * DotBootController and reports nothing to the caller.
 */
package com.ralnevan.android.sphybrid;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;
import jp.obtarel.dot.DotLoginSession;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.dot.PersistentCookie;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSessionHandler
{
	private static String TAG = "LoginSessionHandler";

  private Dot activity;
  /**
   * Built once by NetworkUtil with basic auth and reused for both requests of the flow.
   */
  private AsyncHttpClient client;
  
  public LoginSessionHandler(Dot activity) {
    this.activity = activity;
    client = NetworkUtil.createAsyncHttpClientWithBasicAuth(activity);
  }
  
  public void cancelRequests() {
    // Cancels requests started with this activity as context; true lets requests already running
    // be interrupted.
    client.cancelRequests(activity, true);
  }
  
  /**
   * Returns at once and answers later from the response handlers. A null paramMap sends an empty
   * body.
   */
  public void createSession(Map<String, String> paramMap, final OnCreateSessionComplete onComplete){

      Log.v(TAG, "begin authorizeToken");
      
      RequestParams params;
      if (paramMap != null)
        params = new RequestParams(paramMap);
      else
        params = new RequestParams();
      
      Log.v(TAG, "Postbody" + params.toString());

      
      // Asynchronous: the handler methods below run when the reply or failure arrives, not during
      // createSession.
      client.post(AppConfig.getRequestTokenURL(), params, new AsyncHttpResponseHandler() {
        
        @Override
        public void onSuccess(String response) {
          Log.d(TAG, "request token success");

          try {
            JSONObject jsonObj = new JSONObject(response);
            // optString gives an empty string when the key is missing, so a reply without
            // oauth_token still goes on to authorizeToken.
            final String token = jsonObj.optString("oauth_token");
            // The flow continues only through the String overload, which carries the verifier into
            // sendVerifier together with the same token.
            PlatformProxy.authorizeToken(token, new PlatformSuccessCallback() {
              
              @Override
              public void onSuccess(String verifier) {
                Log.i(TAG,"authorizeToken Success:"+verifier);
                // proceed for callback of PlatformProxy.authorizeToken()
                sendVerifier(verifier, token, onComplete);
              }
              
              // Left empty, so a call of this variant moves the login no further and never reaches
              // onComplete.
              @Override
              public void onSuccess() {
              }
              
              @Override
              public void onError(PlatformError pe) {
                Log.e(TAG,"authorizeToken Error:"+pe.toString());
                onComplete.onError(new WGFError(pe));
              }
            });
          } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not valid JSON is reported as code 500 and no authorization is
            // attempted.
            onComplete.onError(new WGFError(500, "server returns unexpected non-JSON result"));
          }
        }
        
        @Override
        public void onFailure(Throwable error, String s) {
          // A true result means a 503 has already been handled by booting the game, so no error is
          // passed on.
          if(!checkMaintenanceMode(error)){
            String msg;
            
            // todo: add case for status code 500~
            
            if (error instanceof ConnectException){
              msg = "game server is unavailable temporary";
              
            } else if(error instanceof IOException){
              msg = "network connection is unavailable";
              
            } else {
              msg = "unknown error occured";
            }
            
            // Every failure that is not a 503 uses code 500, whatever the actual HTTP status was.
            onComplete.onError(new WGFError(500,msg));
          }
        }        
      });
      

  }
  
  /**
   * Second step, called from the authorizeToken callback. It sends both the verifier and the token
   * from the first step.
   */
  private void sendVerifier(String verifier, String token, final OnCreateSessionComplete onComplete) {
    Log.v(TAG, "begin createSession");

    Map<String, String> paramMap = new HashMap<String, String>();
    paramMap.put("verifier", verifier);
    paramMap.put("oauth_token", token);

    RequestParams params = new RequestParams();
    for (String key : paramMap.keySet()) {
      params.put(key, paramMap.get(key));
    }
    
    Log.v(TAG, "Postbody" + params.toString());

    client.post(AppConfig.getCreateSessionURL(), params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String response) {
        
        try {
          JSONObject jsonObj = new JSONObject(response);
          // optBoolean gives false when "success" is missing or not a boolean, so such replies
          // count as failure.
          boolean success = jsonObj.optBoolean("success");
          if (success) {
            // copy the session cookies over to the WebView
            PersistentCookie.syncCookiesWithWebview(DotLoginSession.getSessionCookieStore());

            // Runs after the cookie sync, so the WebView already holds the session cookies when
            // the caller is told.
            onComplete.onSuccess();
          } else {
            onComplete.onError(new WGFError(500, "failed to get access token"));
          }
        } catch (JSONException e) {
          onComplete.onError(new WGFError(500, "server returns unexpected non-JSON result"));
        }
      }
      
      @Override
      public void onFailure(Throwable error, String s) {
        if(!checkMaintenanceMode(error)){
          String msg;
          // todo: add case for status code 500~
          
          if (error instanceof ConnectException){
            msg = "game server is unavailable temporary";
          } else if(error instanceof IOException){
            msg = "network connection is unavailable";
          } else {
            msg = "unknown error occured";
          }
          
          onComplete.onError(new WGFError(500,msg));
        }
      }     
      
    });
  }
  
  /**
   * statusCode stays 0 for anything that is not an HttpResponseException. For example, a
   * ConnectException gives 0 and returns false, while an HttpResponseException with status 503
   * boots the game and returns true.
   */
  private boolean checkMaintenanceMode(Throwable error){
    int statusCode = 0;
    if(error instanceof HttpResponseException){
      statusCode = ((HttpResponseException) error).getStatusCode();
    }
    
    //on maintenance mode
    if(statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE){
      DotBootController.bootGameWithoutRalnevan(Dot.getAppController());
      return true;
    }
    
    return false;
  }
  

  /**
   * Callback for createSession. Depending on the outcome, either onSuccess or onError is called,
   * or neither when a 503 has triggered the boot.
   */
  public interface OnCreateSessionComplete
  {
    public void onSuccess();

    public void onError(WGFError error);
  }

  public enum ConnectionState
  {
    NONE,
    AUTHORIZING,
    SENDING_VERIFIER,
  }
}
