/*
 * Bridges a web game page and native code. The page sends newline-separated commands of the form
 * name{json}; dispatchNativeFunctions decodes each line and either handles it in Java (video,
 * login, notifications, clipboard, Facebook sessions, purchases) or forwards it to native code on
 * the GL thread. Results return asynchronously: handlers call registerCallback, which appends a
 * callCallback(id, args) statement to a queue guarded by this object's lock. A renderer timer
 * flushes that queue about every 33 ms as one javascript: URL. A purchase chains
 * createTransaction, continueTransaction and closeTransaction, which share the progress dialog,
 * HTTP client and mask view, and ends in notifyComplete.
 */
package jp.obtarel.dot;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.SessionState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;
import jp.obtarel.platform.PlatformUser;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DotWebViewClient extends WebViewClient {
	private static final String TAG = "DotWebViewClient";
	/**
	 * Error codes reported to the page as err.errorCode by notifyError; this one covers network,
	 * server and platform failures of a purchase.
	 */
	public static int ERROR_CODE_PURCHASING_FAILED = 10002;
	/**
	 * Sent only when the platform purchase flow reports onCancel in continueTransaction.
	 */
	public static int ERROR_CODE_PURCHASING_CANCELED = 10003;
	/**
	 * Gives the callback flush interval: 1000 / 30.0 = 33.33, which the constructor truncates to
	 * 33 ms.
	 */
	private static final double TIMER_FRAME_RATE = 30.0;

    /**
     * The renderer timer reaches the client through this static, so after several instances are
     * built, only the most recently constructed one receives flush ticks.
     */
    public static DotWebViewClient sharedDotWebViewClient;

    public DotWebViewClient(Dot appController, GameViewController mGameViewController, WebView mWebView, TranslucentGLSurfaceView mGLView,VideoViewController videoViewController,FacebookBridge facebookBridge) {
        sharedDotWebViewClient = this;
        this.appController = appController;
        this.mGameViewController = mGameViewController;
        this.mWebView = mWebView;
        this.mGLView = mGLView;
        this.videoViewController = videoViewController;
        this.facebookBridge = facebookBridge;
        // The renderer ticks every 33 ms and calls callCallback on the shared instance, which
        // batches queued results into the page.
        Cocos2dxRenderer.setWebViewInterval((long) (1000 / TIMER_FRAME_RATE));
        Cocos2dxRenderer.setWebViewCallback(new Cocos2dxRenderer.OnTimerCallback() {
            @Override
            public void onTimeOut() {
                sharedDotWebViewClient.callCallback();
            }
        });
    }

    /**
     * Each line of commands is one call, for example exitApplication{"doConfirm":"true"}. The
     * whole batch runs inside one Runnable posted to mHandler, so lines are processed in order on
     * that handler's thread. Only IOException is caught, so an exception from a malformed line,
     * such as a missing key or a non-numeric callback, ends the remaining lines of the batch.
     */
    public void dispatchNativeFunctions(final String commands) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    BufferedReader br = new BufferedReader(new StringReader(commands));
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        final String nameAndArgs = line;
                        // The name is everything before the first brace, so every line must
                        // contain "{". Without one, indexOf returns -1 and substring(0, -1)
                        // throws. For example, "redrawWebView{}" gives the name "redrawWebView".
                        int argsLocation = nameAndArgs.indexOf("{");
                        String name = nameAndArgs.substring(0, argsLocation);
                        if ( name.equals("exitApplication") ) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            // Values come back as strings from getArgsAsMap, so a JSON true and a
                            // JSON "true" both compare equal here. A missing key yields null and
                            // throws on equals.
                            boolean doConfirm = argsMap.get("doConfirm").equals("true");
                            appController.exitApplication(doConfirm);
                        } else if ( name.equals("forceLoadPath") ) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String requestURL = AppConfig.makeGameServerURL(argsMap.get("path"));
                            // The cache is cleared before loading, so the forced path is fetched
                            // again rather than served from the WebView cache.
                            mWebView.clearCache(true);
                            mWebView.loadUrl(requestURL);
                        } else if ( name.equals("redrawWebView") ) {
                        	mWebView.invalidate();
                        } else if ( name.equals("setRalnevanButtonVisible") ) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            if (argsMap.get("visible").equals("true")) {
                                mGameViewController.showRalnevanButton(GameViewController.CornerType.TOP_RIGHT);
                            } else {
                                mGameViewController.hideRalnevanButton();
                            }
                        } else if ( name.equals("hideBalanceButton") ) {
                            mGameViewController.hideBalanceButton();
                        } else if ( name.equals("playVideo") ){
                        	// A callback id is required. Volume is optional and is parsed only
                        	// when present, so an absent volume leaves the controller's current
                        	// setting.
                        	Map<String, String> argsMap = getArgsAsMap(nameAndArgs);                        	
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));
                            String volumeString = argsMap.get("volume");
                            if (volumeString != null) {
                            	float volume = Float.parseFloat(volumeString);
                            	videoViewController.setVolume(volume);
                            }
                        	// The Runnable handed to play reports completion with an empty object
                        	// {} for the page's callback id whenever the video controller invokes
                        	// it.
                        	videoViewController.play(argsMap.get("file"), new Runnable() {
                        		public void run() {
                        			registerCallback(callbackId, "{}");
                        		}
                        	});
                        } else if ( name.equals("stopVideo") ) {
                        	videoViewController.stop();
                        } else if (name.equals("canOpenExternalURL")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String requestURL = argsMap.get("url");
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));
                            // appController receives the callback id and is responsible for
                            // reporting the answer through registerCallback.
                            appController.canOpenExternalURL(requestURL, callbackId);
                        } else if (name.equals("openExternalURL")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String requestURL = argsMap.get("url");
                            appController.openExternalURL(requestURL);
                        } else if ( name.equals("syncPersistentCookie") ) {
                            PersistentCookie.saveCookies();
                        } else if (name.equals("ralnevanLogin")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                            String requestPath = argsMap.get("path");
                            // The URL stays an empty string when path is missing or empty, and
                            // tryLogin receives it that way.
                            String requestURL = "";
                            if (null != requestPath && !requestPath.isEmpty()) {
                                requestURL = AppConfig.makeGameServerURL(requestPath);
                            }
                            String callback = argsMap.get("callback");
                            if (null != callback) {
                            	// The login callback id is stored in a static so the login flow
                            	// can answer later. When callback is absent, any previously stored
                            	// id is left as it was.
                            	PlatformProxyUtil.LoginCallbackId = Integer.parseInt(callback);
                            }
                            // The long-lived session is cleared first, so this command starts a
                            // fresh login instead of reusing a stored one.
                            DotLoginSession.clearLongLivedSession();
                            DotLoginSession.tryLogin(appController, requestURL);
                        } else if (name.equals("ralnevanLogout")) {
                            DotLoginSession.tryLogout(appController);
                        } else if (name.equals("clearMemoryCache")) {
                            mWebView.clearCache(true);
                        } else if (name.equals("setPasteboard")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String text = argsMap.get("text");
                            ClipboardManager cm = (ClipboardManager)appController.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Uses the android.text ClipboardManager, whose setText stores plain
                            // text.
                            cm.setText(text);
                        } else if (name.equals("checkInstalled")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String packageName1 = argsMap.get("packageName1");
                            String packageName2 = argsMap.get("packageName2");
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));
                            appController.checkInstalled(packageName1, packageName2, callbackId);
                        } else if (name.equals("intentShare")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String text = argsMap.get("text");
                            String packageName = argsMap.get("packageName");
                            appController.intentShare(text, packageName);
	        			} else if (name.equals("executeUserUpgrade")) {
		        			Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
		        			final int callbackId = Integer.parseInt(argsMap.get("callback"));
		        			PlatformProxyUtil.executeUserUpgrade(appController, callbackId);
	        			} else if (name.equals("peopleGetCurrentUser")) {
		        			Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
		        			final int callbackId = Integer.parseInt(argsMap.get("callback"));
		        			PlatformProxyUtil.peopleGetCurrentUser(appController, callbackId);
	        			} else if (name.equals("callLocalNotification")) {
	        				Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
	        				String tickerText = argsMap.get("text");
	        				String title = argsMap.get("title");
	        				String message = argsMap.get("message");
	        				// badgeNumber and id must be integer strings. time is parsed as a
	        				// double and truncated, so "12.7" gives 12. The two remove flags
	        				// become false for anything other than "true", ignoring case,
	        				// including when missing.
	        				int iconBadgeNumber = Integer.parseInt(argsMap.get("badgeNumber"));
	        				int id = Integer.parseInt(argsMap.get("id"));
	        				long time = (long) Double.parseDouble(argsMap.get("time")); 
	        				boolean isRemoveNotify = Boolean.parseBoolean(argsMap.get("isRemoveNotify")); 
	        				boolean isRemoveAllNotify = Boolean.parseBoolean(argsMap.get("isRemoveAllNotify")); 
	        				LocalNotificationReceiver.callLocalNotification(appController,time,id,tickerText,title,message,iconBadgeNumber,isRemoveNotify,isRemoveAllNotify);
	        			} else if (name.equals("cancelLocalNotification")) {
	        				Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
	        				int id = Integer.parseInt(argsMap.get("id"));
	        				LocalNotificationReceiver.cancelLocalNotification(appController,id);
	        			} else if (name.equals("setIconBadgeNumber")) {
	        			} else if (name.equals("getRemoteNotificationsEnabled")) {
	        				Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
	        				final int callbackId = Integer.parseInt(argsMap.get("callback"));
	                        // The page gets {"success":false, "enabled":false} on error and
	                        // {"success":true, "enabled":<status>} on a boolean result. The
	                        // no-argument onSuccess registers nothing, so that path gives the page
	                        // no answer.
	                        PlatformProxy.getRemoteNotificationsEnabled(new PlatformSuccessCallback() {
	                            public void onError(PlatformError error) {
	                                Log.w(TAG, "getRemoteNotificationsEnabled error" + error.getDescription());
	                                call(false, false);
	                            }

	                            public void onSuccess() {
	                            }

	                            public void onSuccess(boolean status) {
	                                call(true, status);
	                            }

	                            private void call(boolean success, boolean enabled) {
	                                // Locale.US is used with %b so the booleans print as true or
	                                // false whatever the device locale is.
	                                String args = String.format(Locale.US,
	                                        "{\"success\":%b, \"enabled\":%b}",
	                                        success, enabled);
	                                registerCallback(callbackId, args);
	                            }
	                        });
	        			} else if (name.equals("setRemoteNotificationsEnabled")) {
	        				Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
	        				// Anything other than "true", ignoring case, including a missing
	        				// value, turns notifications off.
	        				Boolean enabled = Boolean.parseBoolean(argsMap.get("enabled"));
	        				final int callbackId = Integer.parseInt(argsMap.get("callback"));
	        				PlatformProxy.setRemoteNotificationsEnabled(enabled, new PlatformSuccessCallback() {
	                            @Override
	                            public void onSuccess() {
	                                call(true);
	                            }

	                            @Override
	                            public void onError(PlatformError error) {
	                                Log.w(TAG, "setRemoteNotificationsEnabled error" + error.getDescription());
	                                call(false);
	                            }

	                            private void call(boolean success) {
	                                String args = String.format(Locale.US,
	                                        "{\"success\":%b}",
	                                        success);
	                                registerCallback(callbackId, args);
	                            }
	                        });
	        			} else if (name.equals("showBalanceButton")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            Log.d("ShowBalanceButton", "input" + argsMap.toString());
                            // Coordinates may be fractional and are rounded half up, so left
                            // "10.5" becomes 11 and "10.4" becomes 10.
                            int left = Math.round(Float.parseFloat(argsMap.get("left")));
                            int top = Math.round(Float.parseFloat(argsMap.get("top")));
                            int width = Math.round(Float.parseFloat(argsMap.get("width")));
                            int height = Math.round(Float.parseFloat(argsMap.get("height")));

                            mGameViewController.showBalanceButton(new WGFViewRect(left, top, width, height));
                        } else if (name.equals("purchaseItem")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            // A new client replaces the field on each purchase. createTransaction
                            // and closeTransaction read this field, so they depend on purchaseItem
                            // having run first.
                            client = NetworkUtil.createAsyncHttpClientWithBasicAuth(appController);
                            // The mask view and the dialog stay up until notifyComplete removes
                            // the mask and dismisses the dialog at the end of the flow, on either
                            // success or error.
                            appController.getGameViewController().addMaskView();
                            // The dialog is created once and reused by later purchases and by
                            // closeTransaction. setCancelable(false) keeps the user from
                            // dismissing it with the back button.
                            if (mDialog == null) {
                                mDialog = new ProgressDialog(appController);
                                mDialog.setCancelable(false);
                            }
                            mDialog.setMessage("Creating transaction...");
                            mDialog.show();
                            final int callbackId = Integer.parseInt(argsMap.get("callback"));

	        	        	if(!NetworkUtil.isNetworkConnectedOrConnecting(appController)){
		        	        	WGFError error = new WGFError(DotWebViewClient.ERROR_CODE_PURCHASING_FAILED, "network connection is unavailable");
		        	        	notifyError(error, callbackId);
                            	// When offline, the error is reported, which also removes the mask
                            	// and dialog. continue then skips the rest of this purchase and
                            	// moves on to the next command line.
                            	continue;
		        	        }

                            final String createTransactionURL = AppConfig.makeGameServerURL(argsMap.get("create_transaction_path"));
                            final String closeTransactionURL = AppConfig.makeGameServerURL(argsMap.get("close_transaction_path"));
                            // billing_params arrives percent-encoded and is decoded once here
                            // before being sent as itemData in both the create and the close
                            // requests.
                            final String billingParams = URLDecoder.decode(argsMap.get("billing_params"));
                            Log.d("PurchaseItemCommand", "execute PurchaseItemCommand");
                            createTransaction(createTransactionURL, closeTransactionURL, billingParams, callbackId);
                        } else if (name.equals("ralnevanContact")) {
                            PlatformProxy.platformContact();
                        } else if (name.equals("ralnevanLegal")) {
                            PlatformProxy.platformLegal();
                        } else if (name.equals("ralnevanProfile")) {
                            // Opens the profile of the current platform user. The no-argument
                            // onSuccess does nothing, so the profile opens only when the callback
                            // receives a PlatformUser.
                            PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
                                @Override
                                public void onSuccess(PlatformUser user) {
                                PlatformProxy.openUserProfile(appController, user.getId(), new PlatformSuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }
                                });
                                }
                                @Override
                                public void onSuccess() {
                                }
                            });
                        } else if (name.equals("showCommunity")) {
                            PlatformProxy.showCommunity(appController, new PlatformSuccessCallback() {
                                @Override
                                public void onSuccess() {
                                }
                            });
                        } else if (name.equals("clientInfo")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            int callbackId = Integer.parseInt(argsMap.get("callback"));
                            // marketCode is quoted through jsString, while the login value is
                            // concatenated as it is, so it has to render as a JSON literal, such
                            // as true or false, for the statement to parse.
                            String args = "{ \"marketCode\":" + jsString(PlatformProxy.getMarketCode()) + ",\"login\":" + PlatformProxyUtil.Logined +"}";
                            registerCallback(callbackId, args);
                        } else if (name.equals("setIsEnableTouchEvent")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
            				Boolean enabled = Boolean.parseBoolean(argsMap.get("isEnable"));
            				// The Java touch flag is set immediately. The same command line is
            				// then also forwarded to native code on the GL thread, so both sides
            				// see the change.
            				mGLView.setIsEnableTouchEvent(enabled);
            				
            				mGLView.queueEvent(new Runnable() {
            					@Override
            					public void run() {
            					    // A non-empty string returned from native code is recorded as
            					    // a breadcrumb; null or empty results are ignored.
            					    String breadcrumb = callFromJavaScript(nameAndArgs);
                                    if (breadcrumb != null && !breadcrumb.isEmpty()) {
                                        DotCrittercism.leaveBreadcrumb(breadcrumb);
                                    }
            					}
            				});
            			} else if (name.equals("easylogin")) {
            				Map<String, String> argsMap = getArgsAsMap(nameAndArgs);

                            String callback = argsMap.get("callback");
                            PlatformProxyUtil.EasyLogin = true;
                            // callbackId stays 0 when callback is absent, so results then go to
                            // callback id 0.
                            int callbackId = 0;
                            if (null != callback) {
                            	callbackId = Integer.parseInt(callback);
                            }
                            
                            String requestPath = argsMap.get("path");
                            // With a path, the login is completed directly against that URL.
                            // Without one, the page supplies nickname, birthday and gender for an
                            // easy-login input; gender must be an integer string.
                            if (null != requestPath && !requestPath.isEmpty()) {
                                String requestURL = AppConfig.makeGameServerURL(requestPath);
                                DotLoginSession.onLoginComplete(appController, requestURL);
                            } else {
                            	
	        					String nickname = argsMap.get("nickname");
	        					String birthday = argsMap.get("birthday"); 
	        					int gender =Integer.parseInt( argsMap.get("gender"));
	        					
	        					final int calbackId =  callbackId;
	        					PlatformProxy.easyLoginInput(nickname, birthday, gender, new PlatformSuccessCallback() {
	                                @Override
	                                public void onSuccess(String resultString) {
	                                    // resultString is spliced into the object as it is, so it
	                                    // must be one or more JSON members. For example,
	                                    // "\"userId\":\"42\"" gives {
	                                    // "success":true,"userId":"42"}. A successful input is
	                                    // followed by tryLogin with an empty URL.
	                                    String args = "{ \"success\":true," + resultString+"}";
	                                    registerCallback(calbackId, args);
	                                    
	                                    DotLoginSession.tryLogin(appController,"");
	                                }
	                                @Override
	                                public void onError(PlatformError error) {
	                                    String args = "{ \"success\":false,\"description\":" + jsString(error.getDescription())+ "}";
	                                    registerCallback(calbackId, args);
	                                }
	                                @Override
	                                public void onSuccess() {
	                                    // The no-argument success carries no result, so it is
	                                    // reported to the page as a failure.
	                                    String args = "{ \"success\":false}";
	                                    registerCallback(calbackId, args);
	                                }
	                            });
                            }
            			} else if (name.equals("facebookOpenSessionForRead")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            final String callbackInfo =  argsMap.get("callback");
                            // getApplicationId must have been set before this command, because the
                            // session is opened with that id.
                            facebookBridge.openSessionForRead(appController, getApplicationId(),new FacebookBridge.stateListener() {

                                @Override
                                public void onSessionState(SessionState state) {
                                    // Without a callback id, the session still opens but nothing
                                    // is reported to the page.
                                    if (callbackInfo != null) {
                                        int callbackId = Integer.parseInt(callbackInfo);
                                        String args = "";
                                        if (state.isOpened()) {
                                            args = "{ \"success\":true}";
                                        } else {
                                            args = "{ \"success\":false}";
                                        }
                                        registerCallback(callbackId, args);
                                    }
                                }
                            });
        				} else if (name.equals("facebookOpenSessionForPublish")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            final String callbackInfo =  argsMap.get("callback");
                            facebookBridge.openSessionForPublish(appController, getApplicationId(),new FacebookBridge.stateListener() {

                                @Override
                                public void onSessionState(SessionState state) {
                                    if (callbackInfo != null) {
                                        int callbackId = Integer.parseInt(callbackInfo);
                                        String args = "";
                                        if (state.isOpened()) {
                                            args = "{ \"success\":true}";
                                        } else {
                                            args = "{ \"success\":false}";
                                        }
                                        registerCallback(callbackId, args);
                                    }
                                }
                            });
        				} else if (name.equals("facebookSessionIsOpened")) {
                            // Reports only the current session state, formatted as
                            // {"success":true} or {"success":false}.
                            boolean info = facebookBridge.isSessionOpened();
        				    Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            int callbackId = Integer.parseInt(argsMap.get("callback"));
                            String args = String.format(Locale.US,
                                    "{\"success\":%b}",
                                    info);
                            registerCallback(callbackId, args);
        				} else if (name.equals("facebookGetAccessToken")) {
                            String info =  facebookBridge.getAccessToken();
                            String args = "";
                            // A null token gives success false. Otherwise the token is quoted with
                            // jsString so it is safe inside the JavaScript statement.
                            if ( info == null ) {
                                args ="{ \"success\":false}";
                            } else {
                                  args = "{ \"success\":true,\"token\":" + jsString(info) + "}";
                            }
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            int callbackId = Integer.parseInt(argsMap.get("callback"));
                            registerCallback(callbackId, args);
        				} else if (name.equals("facebookGetPermissions")) {
                            List info = facebookBridge.getPermissions();
                            String args = "";
                            if ( info == null ) {
                                args ="{ \"success\":false}";
                            } else {
                                  // The permission list is sent as one quoted string in
                                  // List.toString form, for example "[email, user_friends]", not
                                  // as a JSON array.
                                  args = "{ \"success\":true,\"permission\":" + jsString(info.toString()) + "}";
                            }
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            int callbackId = Integer.parseInt(argsMap.get("callback"));
                            registerCallback(callbackId, args);
        				} else if (name.equals("facebookSetPermissions")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String permissions = argsMap.get("permissions");
                            // permissions must be present, because split on null throws. Splitting
                            // keeps surrounding spaces and drops trailing empty parts, so "a, b,"
                            // becomes ["a", " b"].
                            List<String> ReadPermissions = separate(",", permissions);
                            facebookBridge.setPermissions(appController,ReadPermissions);
        				} else if (name.equals("facebookGetExpirationDate")) {
        				    Date info = facebookBridge.getExpirationDate();
        				    String args = "";
                            if ( info == null ) {
                                args ="{ \"success\":false}";
                            } else {
                                  // The expiration date is sent as Date.toString text in the
                                  // device's default time zone, not as a timestamp.
                                  args = "{ \"success\":true,\"date\":" + jsString(info.toString()) + "}";
                            }
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            int callbackId = Integer.parseInt(argsMap.get("callback"));
                            registerCallback(callbackId, args);
        				} else if (name.equals("facebookRequestDialog")) {
        				    Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String fb_title = argsMap.get("title");
                            String fb_message = argsMap.get("message");           
                            // Only title and message are passed to the dialog.
                            facebookBridge.sendRequestDialog(appController,fb_title,fb_message,new FacebookBridge.requestDialogListener() {

                                @Override
                                public void onCompleted(String resultURL) {
                                    // The callback id is read again from the original line when
                                    // the dialog completes; a null result URL is reported as
                                    // success false.
                                    Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                                    int callbackId = Integer.parseInt(argsMap.get("callback"));
                                    if (resultURL == null) {
                                        String args = "{ \"success\":false}";
                                        registerCallback(callbackId, args);
                                    } else {
                                        String args = "{ \"success\":true,\"result\":" + jsString(resultURL) + "}";
                                        registerCallback(callbackId, args);
                                    }
                                }       
                            });
        				} else if (name.equals("facebookGetPermissions")) {
                            // The name matches an earlier branch of this if-else chain, and only
                            // the first matching branch runs.
                            List info = facebookBridge.getPermissions();
                            String args = "";
                            if ( info == null ) {
                                args ="{ \"success\":false}";
                            } else {
                                  args = "{ \"success\":true,\"permission\":" + jsString(info.toString()) + "}";
                            }
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            int callbackId = Integer.parseInt(argsMap.get("callback"));
                            registerCallback(callbackId, args);
        				} else if (name.equals("facebookSetPermissions")) {
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String permissions = argsMap.get("permissions");
                            List<String> ReadPermissions = separate(",", permissions);
                            facebookBridge.setPermissions(appController,ReadPermissions);
        				} else if (name.equals("facebookGetExpirationDate")) {
        				    Date info = facebookBridge.getExpirationDate();
        				    String args = "";
                            if ( info == null ) {
                                args ="{ \"success\":false}";
                            } else {
                                  args = "{ \"success\":true,\"date\":" + jsString(info.toString()) + "}";
                            }
                            Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            int callbackId = Integer.parseInt(argsMap.get("callback"));
                            registerCallback(callbackId, args);
        				} else if (name.equals("facebookRequestDialog")) {
        				    Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                            String fb_name = argsMap.get("name");
                            String caption = argsMap.get("caption");
                            String fb_description = argsMap.get("description");
                            String link = argsMap.get("link");
                            String picture = argsMap.get("picture");                 
                            facebookBridge.sendRequestDialog(appController,fb_name,fb_description,new FacebookBridge.requestDialogListener() {

                                @Override
                                public void onCompleted(String uid) {
                                    Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                                    int callbackId = Integer.parseInt(argsMap.get("callback"));
                                    if (uid == null) {
                                        String args = "{ \"success\":false}";
                                        registerCallback(callbackId, args);
                                    } else {
                                        String args = "{ \"success\":true,\"uid\":" + jsString(uid) + "}";
                                        registerCallback(callbackId, args);
                                    }
                                }       
                            });         
                        } else if (name.equals("facebookCloseSession")) {
                            facebookBridge.closeAndClearTokenInformation();
        				} else if (name.equals("showGameView")) {
        					appController.hideAndUnloadGameSplash();
                        } else {
		        			// Any name not handled in Java goes to native code as the whole line.
		        			// queueEvent runs it on the GL render thread, where the native code
		        			// expects to be called.
		        			mGLView.queueEvent(new Runnable() {
		        				@Override
		        				public void run() {
                                    String breadcrumb = callFromJavaScript(nameAndArgs);
                                    if (breadcrumb != null && !breadcrumb.isEmpty()) {
                                        DotCrittercism.leaveBreadcrumb(breadcrumb);
                                    }
		        				}
		        			});
                        }
                    }
                    // Closing a reader over a String releases nothing external; the catch exists
                    // because readLine and close declare IOException.
                    br.close();
                } catch (IOException e) {
                    Log.e("Dot", "IOException: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Stores the application id that the Facebook session commands pass to the bridge. It is null
     * until this is called.
     */
    public void setApplicationId(String id){
        applicationId = id;
    }
    
    public String getApplicationId(){
        return applicationId;
    }
    
    /**
     * Asks native code to destroy every animation layer ("*") through the same command format the
     * page uses. The request runs on the GL thread like other native calls.
     */
    public void destroyAllAnimation() {
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				callFromJavaScript("processAnimation{\"stream\":[{\"exec\":\"destroyLayer\",\"layer\":\"*\"}]}");
			}
		});
    }
    
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    	// Native animation layers are cleared on every navigation, so layers from the previous
    	// page do not survive into the new one.
    	destroyAllAnimation();
    	String serverURL = "http://" + AppConfig.getGameServer();
    	if (!url.startsWith(serverURL)) {
    		mGameViewController.hideRalnevanButton();
    	}    }
    
    @Override
    public void onPageFinished(WebView webView, String url) {
    }
    
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // HTTP auth challenges are delegated to NetworkUtil, which also builds the basic-auth
        // client used for purchases.
        NetworkUtil.onReceivedHttpAuthRequest(view,handler,host,realm);
    }
    
    /**
     * Called from the handler thread, HTTP callbacks and platform callbacks. synchronized makes
     * the append and the timer's drain in callCallback mutually exclusive. For example,
     * registerCallback(5, "{}") queues "callCallback(5, {});". args must already be valid
     * JavaScript.
     */
    public synchronized void registerCallback(int callbackId, String args) {
        commandQueue.add(String.format(Locale.US, "callCallback(%d, %s);", callbackId, args));
    }

    /**
     * The queued statements are joined into one javascript: URL run inside with($.nativefn), so
     * callCallback resolves to the page's handler. The queue is cleared before the URL is loaded,
     * so if the page lacks $ or $.nativefn, the guard skips the whole batch and those results are
     * not retried.
     */
    public synchronized void callCallback()  {
        if (commandQueue.size() != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:if(typeof $ !== 'undefined' && typeof $.nativefn !== 'undefined')with($.nativefn){");
            for (String command : commandQueue) {
                sb.append(command);
            }
            commandQueue.clear();
            sb.append('}');
            callCallbackFromNative(sb.toString());
        }
    }

    public void callCallbackFromNative(final String expr) {
        // loadUrl must run on the WebView's UI thread, while callCallback runs on the renderer
        // timer thread, so the call is posted to the view.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(expr);
            }
        });
    }

    /**
     * Everything from the first brace is parsed. The cast requires that text to be a JSON object;
     * an array or a plain value throws ClassCastException.
     */
    private JSONObject getArgsAsJSON(String nameAndArgs) throws JSONException {
        int argsLocation = nameAndArgs.indexOf("{");
        String args = nameAndArgs.substring(argsLocation);
        return (JSONObject)new JSONTokener(args).nextValue();
    }
    
    /**
     * Each value is converted with getString, so numbers and booleans become their text, for
     * example 3 becomes "3". On a JSONException, the stack trace is printed and the map built so
     * far is returned, which may be empty, so callers then see null for every key they look up.
     */
    private Map<String, String> getArgsAsMap(String nameAndArgs) {
        Map<String, String> argsMap = new HashMap<String, String>();
        try {
            JSONObject args = getArgsAsJSON(nameAndArgs);
            for (Iterator<?> keyIt = args.keys() ; keyIt.hasNext() ; )  {
                String name = (String)keyIt.next();
                argsMap.put(name, args.getString(name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return argsMap;
    }
    
    /**
     * First step of a purchase: a GET to the create URL with itemData set to the decoded billing
     * params. A response whose success is true moves on to continueTransaction with its
     * transactionId. A false or missing success, a non-JSON body, or a transport failure is
     * reported as ERROR_CODE_PURCHASING_FAILED.
     */
    public void createTransaction(String createTransactionURL, String closeTransactionURL, String billingParams, int callbackId) {
    	// create transaction parameter
    	Map<String, String> paramMap = new HashMap<String, String>();
    	paramMap.put("itemData", billingParams);
    	
    	// call the create transaction
    	Log.v(TAG, "begin createTransaction");
    	
		// convert map to RequestParams
    	RequestParams params = new RequestParams();
        for (String key : paramMap.keySet()) {
            params.put(key, paramMap.get(key));
        }
        
        // debug
    	Log.v(TAG, "Url: " + createTransactionURL);
    	Log.v(TAG, "params: " + params.toString());
    	
    	client.get(createTransactionURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
            	try {
					JSONObject json = new JSONObject(response);
					
					boolean success = json.optBoolean("success");
					if (!success) {
			        	WGFError error = new WGFError(ERROR_CODE_PURCHASING_FAILED, "purchasing item failed");
			        	notifyError(error, callbackId);
					} else {
						String transactionID = json.optString("transactionId");
						Log.i(TAG, success + ":" + transactionID);
						

			        	// continue the create transaction
						continueTransaction(transactionID, closeTransactionURL, billingParams, callbackId);
					}
				} catch (JSONException e) {
		        	// A body that is not JSON is routed through the same failure path, so the page
		        	// receives the exception text with the failure code.
		        	onFailure(e, "");
					e.printStackTrace();
				}
            }
            
            @Override
            public void onFailure(Throwable throwable, String response) {
                Log.e(TAG, throwable.toString());
	        	WGFError error = new WGFError(ERROR_CODE_PURCHASING_FAILED, throwable.toString());
	        	notifyError(error, callbackId);
            }
        });
    }
    
    /**
     * Dismisses the "Creating transaction..." dialog before handing control to the platform
     * purchase UI, so it relies on mDialog already existing. Platform success leads to
     * closeTransaction with the platform's transaction id. Error or cancel cancels the transaction
     * on the platform and reports 10002 or 10003.
     */
    public void continueTransaction(final String transactionID, final String closeTransactionURL, final String billingParams, final int callbackId) {
    	mDialog.dismiss();
		PlatformProxy.continueTransaction(appController, transactionID, new PlatformSuccessCallback() {
            @Override
            public void onSuccess(PlatformTransaction transaction) {
                Log.v(TAG, "continueTransaction Success:" + transaction.getId());
                // close transaction
                closeTransaction(transaction.getId(), closeTransactionURL, billingParams, callbackId);
            }

            @Override
            public void onError(PlatformError error) {
                Log.v(TAG, "continueTransaction Error:" + error.toString());
                //cancel transaction
                cancelTransaction(transactionID);
	        	WGFError wgFerror = new WGFError(ERROR_CODE_PURCHASING_FAILED, error.getDescription());
	        	notifyError(wgFerror, callbackId);
            }

            @Override
            public void onCancel() {
                Log.v(TAG, "continueTransaction cancel");
                //cancel transaction
                cancelTransaction(transactionID);
	        	WGFError wgFerror = new WGFError(ERROR_CODE_PURCHASING_CANCELED, "purchasing canceled");
	        	notifyError(wgFerror, callbackId);
            }

            @Override
            public void onSuccess() {
                
            }
		});
		
    }
    
    /**
     * Final step of a purchase: a GET to the close URL with transactionId and itemData. When
     * success is true, the raw response body is passed to notifySuccess as resultString. Any other
     * outcome reports ERROR_CODE_PURCHASING_FAILED.
     */
    public void closeTransaction(final String transactionID, String closeTransactionURL, String billingParams, final int callbackId) {
    	// The dialog may already exist from purchaseItem. It is shown again here because
    	// continueTransaction dismissed it.
    	if (mDialog == null) {
    		mDialog = new ProgressDialog(appController);
    		mDialog.setCancelable(false);
    	}
    	mDialog.setMessage("Closing transaction...");
    	mDialog.show();
    	// create transaction parameter
    	Log.v(TAG, "begin closeTransaction");
    	Map<String, String> paramMap = new HashMap<String, String>();
    	paramMap.put("transactionId", transactionID);
		paramMap.put("itemData", billingParams);
		
		// convert map to RequestParams
    	RequestParams params = new RequestParams();
        for (String key : paramMap.keySet()) {
            params.put(key, paramMap.get(key));
        }
        
    	Log.v(TAG, "Url: " + closeTransactionURL);
    	Log.v(TAG, "Params: " + params.toString());
    	
    	// call the close transaction
            client.get(closeTransactionURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
            	try {
    				JSONObject json = new JSONObject(response);
					
					boolean success = json.optBoolean("success");
					if (!success) {
			        	WGFError error = new WGFError(ERROR_CODE_PURCHASING_FAILED, "purchasing item failed");
			        	notifyError(error, callbackId);
					} else {
		                Log.i(TAG, "closeTransaction success: " + success + ":" + transactionID);
						notifySuccess(response, callbackId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e, "");
				}
            }
            
            @Override
            public void onFailure(Throwable throwable, String response) {
                Log.e(TAG, throwable.toString());
	        	WGFError error = new WGFError(ERROR_CODE_PURCHASING_FAILED, throwable.toString());
	        	notifyError(error, callbackId);
            }
        });
    }

    /**
     * The literal "null" marks success. notifyComplete compares against the same literal by
     * reference, which matches because Java interns string literals.
     */
    public void notifySuccess(String resultString, int callbackId) {
        String errorCode = "null";
        String description = "null";
        notifyComplete(errorCode, description, resultString, callbackId);
	}

	/**
	 * Errors send an empty resultString, which jsString turns into "".
	 */
	public void notifyError(WGFError error, int callbackId) {
        String resultString = "";
        notifyComplete(String.valueOf(error.getCode()), error.getDescription(), resultString, callbackId);
	}

    /**
     * Ends every purchase path. It dismisses the dialog, removes the mask added by purchaseItem,
     * refreshes the balance button and queues the result. The error code is inserted unquoted, so
     * code 10003 gives {"err":{"errorCode":10003}, "resultString":""}.
     */
    private void notifyComplete(String errorCode, String description, String resultString, int callbackId) {
    	mDialog.dismiss();
    	mGameViewController.removeMaskView();
    	mGameViewController.updateBalanceButton();
        String escapedResultString = jsString(resultString);
        String args;
        if (errorCode == "null") {
            args = String.format(Locale.US, "{\"err\":null, \"resultString\":%s}", escapedResultString);
        } else {
            args = String.format(Locale.US, "{\"err\":{\"errorCode\":%s}, \"resultString\":%s}", errorCode, escapedResultString);
        }
        registerCallback(callbackId, args);
    }

    /**
     * Static and fire-and-forget: the outcome is only logged, and no result reaches the page.
     */
    private static void cancelTransaction(String transactionId) {
        PlatformProxy.cancelTransaction(transactionId, new PlatformSuccessCallback() {
            @Override
            public void onSuccess(PlatformTransaction transaction) {
            	Log.d(TAG, "canceled transation : " + transaction.getId());
            }

            @Override
            public void onError(PlatformError error) {
                Log.w(TAG, "cancel transaction error");
            }

            @Override
            public void onSuccess() {
            }
        });
    }
    
    /**
     * Implemented in native code. Takes a full name{json} line and returns an optional breadcrumb
     * string. Callers invoke it only from the GL thread via queueEvent.
     */
    private static native String callFromJavaScript(String message);

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }
    
    private List separate(String separator, String text) {
	    List<String> list = new ArrayList();
	    
	    // separator is a regular expression, and limit 0 drops trailing empty strings. An empty
	    // text gives a one-element list holding "".
	    String[] parts = text.split(separator, 0);
	    
	    for (int i = 0; i < parts.length; i++) {
	      list.add(parts[i]);
	    }
	    return list;
	  }


    private String applicationId;
    private Dot appController;
    private GameViewController mGameViewController;
    private Handler mHandler = new Handler();
    /**
     * Shared by all purchase steps and reused across purchases. It is created lazily in
     * purchaseItem or closeTransaction.
     */
    private ProgressDialog mDialog;
    /**
     * Pending callCallback statements. Read and written only inside the synchronized
     * registerCallback and callCallback.
     */
    private ArrayList<String> commandQueue = new ArrayList<String>();
    private WebView mWebView;
    private TranslucentGLSurfaceView mGLView;
    /**
     * Replaced at the start of each purchaseItem and used by both transaction requests.
     */
    private AsyncHttpClient client;
    private VideoViewController videoViewController;
    private FacebookBridge facebookBridge; 
}
