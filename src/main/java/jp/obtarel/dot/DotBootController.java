/*
 * Boots and hosts the hybrid game screen: a WebView from GameViewController, with a translucent
 * Cocos2d-x GL view and a video controller layered into the same frame. bootGame starts the
 * content proxy, initialises Ralnevan once and builds the view stack once. It then either tries a
 * login or loads the start page directly, depending on the tutorial cookie. The view objects live
 * in static fields shared by the lifecycle methods, which skip their work until
 * setupGameViewIfNeeded has created them. getAutofitFrame fits a 320x480 design area to the
 * screen, and the GL and video layouts reuse that frame.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformNotification;
import jp.obtarel.platform.PlatformNotificationCenterCallback;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.ServerType;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class DotBootController {

	private static final String TAG = "DotBootController";

	/**
	 * Created once by setupGameViewIfNeeded and kept for the life of the process; null until then,
	 * which the lifecycle methods check.
	 */
	private static TranslucentGLSurfaceView mGLView;
	private static VideoViewController videoViewController;

	private static FacebookBridge facebookBridge;

	public static void onPause() {
		if (mGLView != null) {
			mGLView.onPause();
			Cocos2dxHelper.onPause();
		}

		if (videoViewController != null) {
			videoViewController.pause();
		}

		// Detaches the session status callback on pause; resumeCocos2dx does not re-add it.
		if (FacebookBridge.getmSession() != null) {
			FacebookBridge.getmSession().removeCallback(FacebookBridge.getSessionStatusCallback());
		}
	}

	/**
	 * Pairs with onPause for the GL view and the video, which is replayed rather than merely
	 * resumed; onResume below does not do this part.
	 */
	protected static void resumeCocos2dx() {
		if (mGLView != null) {
			mGLView.onResume();
			Cocos2dxHelper.onResume();
		}

		if (videoViewController != null) {
			videoViewController.replay();
		}
	}

	public static void onResume() {
		if (mGLView != null) {
			Cocos2dxHelper.reloadEffects();
		}
	}

	public static void onDestroy() {
		if (mGLView != null)
			Cocos2dxHelper.end();
	}

	/**
	 * The order matters. The content proxy starts before the game view is built, because the user
	 * agent set there records CProxyManager.isRunning(). Ralnevan is initialised before any login
	 * can be attempted.
	 */
	public static void bootGame(final Dot appController) {
		DotCrittercism.enterFunction();

		clearStorageIfBootModeChanged(appController);

		boolean bindLocal = true;
		// When no CDN root is configured, the proxy serves assets from the game server root
		// instead, and the static content path is appended to whichever root was chosen.
		String cproxyAssetPath = AppConfig.getCDNRoot();
		if (cproxyAssetPath.isEmpty())
			cproxyAssetPath = AppConfig.makeGameServerURL("");

		String cproxyWWWPath = cproxyAssetPath + AppConfig.getServerStaticContentUrl();

		String cproxyOmissionAPIPath = "";
		CProxyManager.initialize(appController.getApplicationContext(), AppConfig.getClientContentDirectoryPath(), cproxyWWWPath, bindLocal, cproxyAssetPath, cproxyOmissionAPIPath, AppConfig.getApiEndpoint());
		CProxyManager.start();

		initializeRalnevanIfNotYet(appController);

		setupGameViewIfNeeded(appController);

		if (isTutorialDone()) {
			bootGameWithRalnevan(appController);
		} else {
			bootGameWithoutRalnevan(appController);
		}
	}

	private static void clearStorageIfBootModeChanged(Dot appController) {
		DotCrittercism.enterFunction();

		SharedPreferences pref = appController.getSharedPreferences("boot", Context.MODE_PRIVATE);
		// Null on first launch, which never equals a non-null boot mode, so the first boot with a
		// boot mode also clears storage.
		String lastBootMode = pref.getString("lastBootMode", null);
		String bootMode = AppConfig.getBootMode();
		// With no boot mode nothing is cleared and the stored value is left as it was.
		if (bootMode == null) {
			return;
		}

		if (!bootMode.equals(lastBootMode)) {
			PlatformBridge.storageClear();
		}

		SharedPreferences.Editor e = pref.edit();
		e.putString("lastBootMode", bootMode);
		// commit writes synchronously, so the new mode is on disk before the boot continues.
		e.commit();
	}

	private static boolean isTutorialDone() {
		DotCrittercism.enterFunction();

		// Only the exact cookie value "1" counts as done. A missing cookie or any other value
		// boots without Ralnevan.
		String s = PersistentCookie.getValueInOurDomain(AppConfig.getCookieNameOfTutorialEnd());
		return s != null && s.equals("1");
	}

	private static void initializeRalnevanIfNotYet(final Dot appController) {
		DotCrittercism.enterFunction();

		// Initialisation and the logout observer registration happen together, so the observer is
		// added only when this call performs the initialisation.
		if (!PlatformProxy.isInitialized()) {
			try {
				ServerType type = AppConfig.isRalnevanSandbox() ? ServerType.SERVERTYPE_SANDBOX : ServerType.SERVERTYPE_PRODUCTION;

				String packageName = appController.getPackageName();
				PackageInfo packageInfo = appController.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);

				Bundle appMetaData = MetaDataUtils.getAppMetaData(appController);
				// The appId meta-data may be declared as text or as a number; Bundle.getString
				// returns null for a numeric value, which is then read with getInt. If neither is
				// present the id becomes "0".
				String appId = appMetaData.getString("appId");
				if (appId == null)
					appId = String.valueOf(appMetaData.getInt("appId"));

				PlatformProxy.platformInitialize(appController, appMetaData.getInt("region"), type, String.valueOf(packageInfo.versionCode), // clientVersionString
						appId, appMetaData.getString("consumerKey"), appMetaData.getString("consumerSecret"));

				PlatformProxy.addObserver_AuthNotifications_UserLogout(new PlatformNotificationCenterCallback() {

					@Override
					public void onPlatformNotificationReceived(PlatformNotification notification) {
						DotLoginSession.didLogout(appController);

					}

				});

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private static void bootGameWithRalnevan(final Dot appController) {
		DotCrittercism.enterFunction();

		DotLoginSession.tryLogin(appController, AppConfig.getStartPageURL());
	}

	public static void bootGameWithoutRalnevan(final Dot appController) {
		DotCrittercism.enterFunction();
		// No game session is awaited any more (e.g. the server is in maintenance): no timeout alert.
		DotLoginSession.timeout = false;

		loadURL(appController, AppConfig.getStartPageURL());
	}

	public static void loadURL(Dot appController, String url) {
		DotCrittercism.enterFunction();
		if (url == null || url.isEmpty())
			return;

		// Relies on setupGameViewIfNeeded having assigned mWebViewClient; running animations are
		// torn down before the page changes.
		PlatformProxyUtil.mWebViewClient.destroyAllAnimation();

		if (appController.getGameViewController() != null) {
			appController.getGameViewController().loadURL(url);
		}
	}

	public static Dot.AutofitFrame getAutofitFrame() {
		Dot.AutofitFrame autofit = new Dot.AutofitFrame();

		final int designWidth = 320;
		final int designHeight = 480;

		int screenWidth = ScreenUtils.getScreenWidth();
		// The usable height excludes the status bar, so top is measured from just below it.
		// Example: 720x1280 with a 50 px bar gives 720x1230, scales 2.25 and 2.5625, scale 2.25,
		// view 720x1080, left 0, top 75.
		int screenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight();

		float viewScaleX = (float) screenWidth / designWidth;
		float viewScaleY = (float) screenHeight / designHeight;
		// Taking the smaller scale keeps the whole 320x480 area visible; the leftover space on the
		// other axis is split evenly as margins.
		autofit.viewScale = Math.min(viewScaleX, viewScaleY);

		autofit.viewRect.width = (int) (designWidth * autofit.viewScale);
		autofit.viewRect.height = (int) (designHeight * autofit.viewScale);

		autofit.viewRect.left = (screenWidth - autofit.viewRect.width) / 2;
		autofit.viewRect.top = (screenHeight - autofit.viewRect.height) / 2;

		return autofit;
	}

	public static ViewGroup.LayoutParams createAutofitLayoutParams(Dot.AutofitFrame autofit) {
		return new WGFAbsoluteLayout.LayoutParams(autofit.viewRect.left, autofit.viewRect.top, autofit.viewRect.width, autofit.viewRect.height);
	}

	private static void setClientInfoToCookie(Dot appController) {
		DotCrittercism.enterFunction();

		Map<String, String> map = ClientInfo.getClientInfo(appController, false);
		// Each client-info entry becomes its own cookie, named by its key.
		for (Map.Entry<String, String> e: map.entrySet()) {
			PersistentCookie.setCookie(e.getKey(), e.getValue());
		}
	}

	private static void setupGameViewIfNeeded(final Dot appController) {
		DotCrittercism.enterFunction();

		// The null check makes repeated boots reuse the existing view stack instead of building a
		// second one.
		if (appController.getGameViewController() == null) {
			Dot.AutofitFrame autofit = getAutofitFrame();

			Dot.gameViewController = new GameViewController(appController, autofit);

			mGLView = new TranslucentGLSurfaceView(appController);
			videoViewController = new VideoViewController(appController, Dot.gameViewController.getFrameView(), DotBootController.createAutofitLayoutParams(autofit), null);
			facebookBridge = new FacebookBridge();

			WGFWebView webView = appController.getGameViewController().getWebView();

			// The DotWebViewClient needs the GL view, the video controller and the Facebook
			// bridge, so those three are created first; it is then installed as the decorator of
			// the game view's own client.
			PlatformProxyUtil.mWebViewClient = new DotWebViewClient(appController, appController.getGameViewController(), webView, mGLView, videoViewController, facebookBridge);

			try
			{
				// The Facebook application id is looked up by resource name; if that resource is
				// absent the lookup throws, the error is logged, and no id is set.
				PlatformProxyUtil.mWebViewClient.setApplicationId(appController.getResources().getString(appController.getResources().getIdentifier("facebookApplicationId", "string", appController.getPackageName())));
			}
			catch (Exception e)
			{
				Log.d("Dot", e.toString());
			}

			appController.getGameViewController().getWebViewClient().setDecorator(PlatformProxyUtil.mWebViewClient);

			webView.setWebChromeClient(new WebChromeClient(){
				private boolean dispatchIfPossible(String message) {
					// Only messages that begin with the prefix count; substring(9) drops the
					// nine-character "nativefn:" prefix, so "nativefn:foo" dispatches "foo".
					if (message != null && message.indexOf("nativefn:") == 0) {
						PlatformProxyUtil.mWebViewClient.dispatchNativeFunctions(message.substring(9));
						return true;
					}
					return false;
				}

				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					if (!dispatchIfPossible(cm.message())) {
						Log.d("Dot", cm.message() + " line " + cm.lineNumber() + " of " + cm.sourceId());
					}
					// Returning true marks every console message as handled, whether it was
					// dispatched or only logged.
					return true;
				}

				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					boolean consumed = true;
					// Empty alerts and native-function alerts are cancelled and consumed;
					// returning false for any other alert leaves the WebView's default dialog to
					// show it.
					if (message == null || message.isEmpty()) {
						result.cancel();
					} else if (dispatchIfPossible(message)) {
						result.cancel();
					} else {
						consumed = false;
					}
					return consumed;
				}
			});

			WebSettings webSettings = webView.getSettings();
			// Appends a JSON-like fragment such as '
			// _android={"version":19,"scale":2.25000,"cproxy":true}'; Locale.US keeps the decimal
			// point a dot on every device locale.
			String ua = String.format(Locale.US, "%s _android={\"version\":%d,\"scale\":%.5f,\"cproxy\":%b}", webSettings.getUserAgentString(), Build.VERSION.SDK_INT, autofit.viewScale, CProxyManager.isRunning());
			webSettings.setUserAgentString(ua);

			String databasePath = appController.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
			webSettings.setDatabasePath(databasePath);

			// Stored cookies are loaded first, so the client-info cookies written next are set on
			// top of them.
			PersistentCookie.loadCookies();
			setClientInfoToCookie(appController);

			WGFAbsoluteLayout frameView = appController.getGameViewController().getFrameView();
			// The GL view gets the same autofit rectangle as the video, so both line up over the
			// 320x480 design area.
			mGLView.setLayoutParams(DotBootController.createAutofitLayoutParams(autofit));
			mGLView.setCocos2dxRenderer(new Cocos2dxRenderer(false));
			frameView.addView(mGLView);

			org.cocos2dx.lib.Cocos2dxHelper.init(appController, appController);

			appController.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Index 0 puts the game frame behind any views the root already holds.
			appController.rootView.addView(appController.getGameViewController().getFrameView(), 0);

			appController.showGLBrodge(false);
		}
	}

	public static VideoViewController getVideoViewController() {
		return videoViewController;
	}

	public static void runOnGLThread(Runnable pRunnable) {
		// Hands the runnable to the GL view's queue; only valid after setupGameViewIfNeeded has
		// created mGLView.
		mGLView.queueEvent(pRunnable);
	}

	private static double getIntervalTime() {
		String exceptedModels[] = {"SC-02C", "ISW11SC", "SC-05D", "GT-I9100", "SGH-T989", "GT-N7000"};
		String modelName = android.os.Build.MODEL;
		// Builds older than Honeycomb run at 1/30 s per frame (30 fps) unless the model is in the
		// list; every other device runs at 1/60 s (60 fps).
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !Arrays.asList(exceptedModels).contains(modelName)) ? (1.0 / 30) : (1.0 / 60);
	}

	public static void setAnimationInterval() {
		Cocos2dxRenderer.setAnimationInterval(getIntervalTime());
	}
}
