/*
 * Plays the platform SDK's login, logout, upgrade and current-user calls for the Dot activity, and
 * sends each result to one of three places: the login session, a web view callback, or a modal
 * alert. Shared static flags carry state between the long-lived listener installed by
 * excutePlatformLogin and later requests from the web view, and clearLoginFlags resets them.
 * tryPlatformLogin also arms a delayed watchdog that shows a session alert if no result arrives.
 * Web view results go through mWebViewClient, so it must be assigned before those paths run.
 */
package jp.obtarel.dot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;

import com.ralnevan.android.sphybrid.AppConfig;

import java.util.Locale;

import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTrackingReceiver;
import jp.obtarel.platform.PlatformUser;

public class PlatformProxyUtil {
	private static final String TAG = "PlatformProxyUtil";
	
	/**
	 * Non-zero while the web view waits on a login result; the listener reports LoginComplete or
	 * LoginCancel to this id once, then resets it to 0.
	 */
	public static int LoginCallbackId = 0;
	/**
	 * Set by the first non-JP success so the splash sequence runs only once; once true, onError in
	 * the listener shows no alert.
	 */
	public static boolean loginSuccess = false;
	public static boolean Logined = false;
	/**
	 * On JP success this picks the start page instead of the last tried login URL as the landing
	 * page; it is cleared after use.
	 */
	public static boolean EasyLogin = false;
	
	/**
	 * Created when the class loads, so it posts to the looper of the thread that first uses the
	 * class; the watchdog shows its alert through it.
	 */
	private static final Handler handler = new Handler();
	/**
	 * True while a login watchdog is armed; success, error and the session alert's OK clear it,
	 * which silences the pending watchdog and lets the next tryPlatformLogin arm a new one.
	 */
	private static boolean timeout = false;
	// Counts the login watchdogs; only the latest may show the alert.
	private static int watchdogs = 0;
	
	public static DotWebViewClient mWebViewClient = null;
	
	/**
	 * Resets only the four public flags; timeout and the watchdog counter keep their values.
	 */
	public static void clearLoginFlags()
	{
		LoginCallbackId = 0;
		loginSuccess = false;
		Logined = false;
		EasyLogin = false;		
	}
	
	/**
	 * Starts tracking and the SDK, then installs the listener that handles login results not tied
	 * to a tryPlatformLogin request.
	 */
	public static void excutePlatformLogin(final Dot appController)
	{
		PlatformTrackingReceiver.onStart(appController);
		
		PlatformProxy.start(appController);
		
		PlatformProxy.setRalnevanPlatformListener(appController, new PlatformSuccessCallback() {
			
			public void onSuccess() {
				final Resources resources = appController.getResources();
				
				DotCrittercism.Log.i(TAG, "platformLogin() onSuccess " + PlatformProxyUtil.loginSuccess);
				timeout = false;
				
				Logined = true;
				// In the JP branch a waiting web view request takes priority and gets the
				// LoginComplete JSON; otherwise the session completes to the start page for easy
				// login or to the last tried URL.
				if(PlatformProxy.isJP())
				{
					if(LoginCallbackId > 0)
					{
					     mWebViewClient.registerCallback(LoginCallbackId, "{\"status\":\"LoginComplete\"}");
					     LoginCallbackId = 0;
					}
					else
					{
					   DotLoginSession.onLoginComplete(appController, EasyLogin?AppConfig.getStartPageURL() : DotLoginSession.getTryLoginURL());
					   EasyLogin = false;
					}					
				}
				else
				{
					// Outside JP only the first success acts: it shows the drawable named title on
					// the splash, completes login to the tried URL and hides the splash after
					// TITLE_VIEW_TIME. If the lookup returns 0 or there is no splash, loginSuccess
					// is still set and nothing else happens.
					if(! PlatformProxyUtil.loginSuccess)
					{
						PlatformProxyUtil.loginSuccess = true;
						int drawableId = resources.getIdentifier("title", "drawable", appController.getPackageName());
						if(drawableId > 0 && appController.gameSplash != null)
						{
							DotCrittercism.Log.i(TAG, "platformLogin() gameSplash");

							appController.gameSplash.loadBackground(drawableId);
							appController.gameSplash.showProgressView();
							appController.showGameSplash();
							
							DotLoginSession.onLoginComplete(appController, DotLoginSession.getTryLoginURL());
							
							handler.postDelayed(new Runnable() {
								public void run() {
									DotCrittercism.Log.i(TAG, "platformLogin() url");
									appController.hideAndUnloadGameSplash();
								}
							}, Dot.TITLE_VIEW_TIME);
							
						}
					}
					
				}
			}
			public void onError(PlatformError error) {
				timeout = false;
				// Errors arriving after a successful login show no alert.
				if(! PlatformProxyUtil.loginSuccess)
					PlatformProxyUtil.showLoginErrorAlert(appController, DotLoginSession.getTryLoginURL());
			}
			public void onCancel() {
				{
					// On IGR the cancel is reported to a waiting web view request; elsewhere the
					// user is asked to log in again to the tried URL.
					if( PlatformProxy.isJP_IGR())
					{
						Logined = false;
						if( LoginCallbackId > 0)
						{						
							mWebViewClient.registerCallback(LoginCallbackId, "{\"status\":\"LoginCancel\"}");							
							LoginCallbackId = 0;
						}						 
					}
					else
					   PlatformProxyUtil.showNeedLoginAlert(appController, DotLoginSession.getTryLoginURL());
				}
					
			}
		});
	}
	
	/**
	 * Asks the SDK to log in and records url as the retry target; success completes to url, while
	 * error or cancel show alerts whose OK retries through the login session.
	 */
	public static void tryPlatformLogin(final Dot appController, final String url)
	{
		// Only one watchdog is armed at a time; a second call while timeout is still true relies
		// on the existing one.
		if (! timeout) {
			timeout = true;
			// Each watchdog gets a fresh number, so an older delayed runnable that fires after
			// timeout was cleared and re-armed stays silent. E.g. a first call arms 1, success
			// clears timeout, the next call arms 2; when 1 fires, 1 != 2.
			final int watchdog = ++watchdogs;
			// new Handler() binds to the calling thread's looper; the alert itself is posted
			// through the static handler.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (timeout && watchdog == watchdogs) {
						handler.post(new Runnable() {
							public void run() {
								PlatformProxyUtil.showLoginSessionErrorAlert(appController, url);
							}
						});
					}
				}
			}, 300000); // 5min
		}
		
		PlatformProxy.platformLogin(appController, new PlatformSuccessCallback() {
			
			public void onSuccess() {
				DotLoginSession.onLoginComplete(appController, url);
				timeout = false;
			}
			public void onError(PlatformError error) {
				PlatformProxyUtil.showLoginErrorAlert(appController, url);
				timeout = false;
			}
			// Cancel leaves timeout set, so the watchdog can still fire while the need-login alert
			// is up.
			public void onCancel() {
				PlatformProxyUtil.showNeedLoginAlert(appController, url);
			}
		});
		
		// The listener's fallbacks read this back through getTryLoginURL.
		DotLoginSession.setTryLoginURL(url);
	}
	
	/**
	 * On error the network alert's OK retries the logout through the login session.
	 */
	public static void tryPlatformLogout(final Dot appController)
	{
		PlatformProxy.platformLogout(appController, new PlatformSuccessCallback() {
			public void onSuccess() {
				DotCrittercism.Log.i(TAG, "executeLogout success");
				DotLoginSession.didLogout(appController);
			}

			public void onError(PlatformError error) {
				DotCrittercism.Log.i(TAG, "executeLogout error: " + error.getDescription());
				PlatformProxyUtil.showNetworkErrorAlert(appController, new Runnable() {
					public void run() {
						DotLoginSession.tryLogout(appController);
					}
				});
			}
		});
	}
	
	/**
	 * Reports the upgrade outcome to the web view as {success:true} or {success:false}; Locale.US
	 * keeps the %b output fixed.
	 */
	public static void executeUserUpgrade(final Dot appController, final int callbackId)
	{
		DotCrittercism.enterFunction();
		
		PlatformProxy.userUpgrade(appController, new PlatformSuccessCallback() {
			public void onSuccess() {
				call(true);
			}

			public void onError(PlatformError error) {
				call(false);
			}

			private void call(boolean status) {
				String args = String.format(Locale.US, "{success:%b}", status);
				mWebViewClient.registerCallback(callbackId, args);
			}
		});
	}
	
    /**
     * The no-argument onSuccess does nothing, and only the overload that receives a user replies.
     * E.g. id 42, nickname Ann, grade 3 gives {success:true, id:"42", nickname:"Ann", grade:3}.
     */
    public static void peopleGetCurrentUser(final Dot appController, final int callbackId)
    {
    	DotCrittercism.enterFunction();
    	
		PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
			public void onSuccess() { }
			
			public void onSuccess(PlatformUser user) {
				String args = String.format(Locale.US, "{success:true, id:\"%s\", nickname:\"%s\", grade:%d}",
						user.getId(),
						user.getNickname(),
						user.getGrade());
				
				mWebViewClient.registerCallback(callbackId, args);
			}

			public void onError(PlatformError error) {
				mWebViewClient.registerCallback(callbackId, "{success:false}");
			}
		});
    }
    
	/**
	 * Wraps the network alert with a retry that logs in to url again.
	 */
	public static void showLoginErrorAlert(final Dot appController, final String url) {
		DotCrittercism.enterFunction();
		showNetworkErrorAlert(appController, new Runnable() {
			public void run() {
				DotLoginSession.tryLogin(appController, url);
			}
		});
	}

	/**
	 * Builds a non-cancelable alert from string resources looked up by name in the app package;
	 * the only way out is OK, which runs retry.
	 */
	public static void showNetworkErrorAlert(final Dot appController, final Runnable retry) {
		DotCrittercism.enterFunction();
		
		Resources resources = appController.getResources();
		
		String titleText = resources.getString(resources.getIdentifier(
				"network_error_title", "string", appController.getPackageName()));
		String okText = resources.getString(resources.getIdentifier(
				"ok_button", "string", appController.getPackageName()));
		String message = resources.getString(resources.getIdentifier(
				"network_error_message", "string", appController.getPackageName()));
		
		new AlertDialog.Builder(appController)
				.setTitle(titleText)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						retry.run();
					}
				})
				.show();
	}
	
	/**
	 * Same layout as the network alert but with need-login texts; OK retries login to url.
	 */
	private static void showNeedLoginAlert(final Dot appController, final String url) {
		DotCrittercism.enterFunction();
		Resources resources = appController.getResources();
		String titleText = resources.getString(resources.getIdentifier(
				"need_login_title", "string", appController.getPackageName()));
		String okText = resources.getString(resources.getIdentifier(
				"ok_button", "string", appController.getPackageName()));
		String message = resources.getString(resources.getIdentifier(
				"need_login_message", "string", appController.getPackageName()));
		
		new AlertDialog.Builder(appController)
				.setTitle(titleText)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DotLoginSession.tryLogin(appController, url);
					}
				})
				.show();
	}
	
	/**
	 * Shown by the login watchdog; OK clears timeout before retrying, so the retry can arm a new
	 * watchdog.
	 */
	public static void showLoginSessionErrorAlert(final Dot appController, final String url) {
		DotCrittercism.enterFunction();
		
		Resources resources = appController.getResources();
		String titleText = resources.getString(resources.getIdentifier(
				"login_to_title", "string", appController.getPackageName()));
		String okText = resources.getString(resources.getIdentifier(
				"ok_button", "string", appController.getPackageName()));
		String message = resources.getString(resources.getIdentifier(
				"login_to_message", "string", appController.getPackageName()));
		
		new AlertDialog.Builder(appController)
				.setTitle(titleText)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						timeout = false;
						DotLoginSession.tryLogin(appController, url);
					}
				})
				.show();
	}
	
	/**
	 * Game session version of the timeout alert; unlike the login version it leaves timeout
	 * unchanged.
	 */
	public static void showGameSessionErrorAlert(final Dot appController, final String url) {
		DotCrittercism.enterFunction();
		
		Resources resources = appController.getResources();
		String titleText = resources.getString(resources.getIdentifier(
				"session_to_title", "string", appController.getPackageName()));
		String okText = resources.getString(resources.getIdentifier(
				"ok_button", "string", appController.getPackageName()));
		String message = resources.getString(resources.getIdentifier(
				"session_to_message", "string", appController.getPackageName()));
		
		new AlertDialog.Builder(appController)
				.setTitle(titleText)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DotLoginSession.tryLogin(appController, url);
					}
				})
				.show();
	}

	/**
	 * Sends a ready-made argument string to the web view callback with the given id.
	 */
	public static void callCallbackWebView(final String args, final int callbackId) {

		mWebViewClient.registerCallback(callbackId, args);
	}
}
