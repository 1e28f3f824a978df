/*
 * Drives login for the game. tryLogin checks the network and hands off to the platform login,
 * which later calls onLoginComplete. From there it either reuses the long-lived session or creates
 * one under a three-minute timeout before loading the game URL. All state is static and shared by
 * every caller. didLogout, which the platform's logout notification triggers, clears that state
 * and reboots without Ralnevan.
 */
package jp.obtarel.dot;

import android.os.Handler;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.WGFError;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/** 
 * 
 * ユーザーのログイン（プラットフォーム+セッション）管理を行うためのクラスです。
 * 
 */
public class DotLoginSession {
	private static final String TAG = "DotLoginSession";

	private static LoginSessionHandler loginSessionHandler = null;
	/**
	 * Set only when createSession succeeds, and cleared by clearLongLivedSession; while it is
	 * true, onLoginComplete skips session creation.
	 */
	private static boolean hasLongLivedSession = false;
	private static BasicCookieStore sessionCookieStore = new BasicCookieStore();
	private static String _tryLoginURL = null;

	/**
	 * ログイン復帰時に遷移するURL(ゲームのURL)を設定します。
	 * URLを設定しない場合、AppConfig.getStartPageURL()のURLが呼ばれます。
	 *
	 * @param url ログイン復帰時に遷移するURL
	 */
	public static void setTryLoginURL(String url) {
		_tryLoginURL = url;
	}

	/**
	 * ログイン復帰時に遷移するURLを取得します。
	 * URLを設定しない場合、AppConfig.getStartPageURL()のURLが返ります。
	 */
	public static String getTryLoginURL() {
		return _tryLoginURL != null ? _tryLoginURL : AppConfig.getStartPageURL();
	}

	/**
	 * ユーザーのログインを試みます。
	 * ログインすでに行われている場合、ログイン成功時の処理(onLoginComplete)を実行しゲーム画面に遷移します。
	 * ログイン失敗時ログインエラー表示を表示します。
	 */
	public static void tryLogin(final Dot appController, final String url) {
		DotCrittercism.Log.i(TAG, "tryLogin() called");
		
		// When offline the platform login is never attempted; the error alert receives the URL so
		// the login can be retried for the same page.
		if ( ! NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
			PlatformProxyUtil.showLoginErrorAlert(appController, url);
			return;
		}

		PlatformProxyUtil.tryPlatformLogin(appController, url);
	}

	/**
	 * プラットフォームログイン後の処理
	 */
	public static void onLoginComplete(final Dot appController, final String url) {
		DotCrittercism.Log.i(TAG, "onLoginComplete");

		// An existing session only needs its cookies copied into the WebView, so no timeout is
		// started on this path.
		if (hasLongLivedSession) {
			PersistentCookie.syncCookiesWithWebview(sessionCookieStore);
			DotBootController.loadURL(appController, url);
		} else {
			startTimeoutHandler(appController, url);
			// Each call creates a new handler; cancel acts on the latest one only.
			loginSessionHandler = new LoginSessionHandler(appController);

			loginSessionHandler.createSession(null, new LoginSessionHandler.OnCreateSessionComplete() {
				
				@Override
				public void onSuccess() {
					hasLongLivedSession = true;
					timeout = false;
					DotBootController.loadURL(appController, url);
					
				}

				@Override
				public void onError(WGFError error) {
					DotCrittercism.Log.e(TAG, "onLoginError " + error.getDescription());
					timeout = false;
					PlatformProxyUtil.showLoginErrorAlert(appController, url);
				}
			});
		}
	}
	
	/**
	 * True while a game session is awaited; session success, session error and
	 * bootGameWithoutRalnevan reset it so a pending timeout shows nothing.
	 */
	static boolean timeout = true;
	// Counts the timeout handlers; only the latest attempt's may show the alert.
	private static int attempts = 0;

	private static void startTimeoutHandler(final Dot appController, final String url) {
		timeout = true;
		// If a second attempt starts before the first times out, attempts becomes 2, and the first
		// runnable sees 1 != 2 and shows nothing.
		final int attempt = ++attempts;
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one; 180000 ms is three minutes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(timeout && attempt == attempts) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							PlatformProxyUtil.showGameSessionErrorAlert(appController, url);
						}
					});
				}
			}
		}, 180000);
	}


	/**
	 * ユーザーをログアウトさせます。
	 * ログアウトが成功したら、didLogout が呼ばれます。 （Platform Library領域）
	 * 必要に応じて tryLogin を呼ぶなどしてください。
	 */
	public static void tryLogout(Dot appController) {
		DotCrittercism.Log.i(TAG, "tryLogout() called");
		PlatformProxyUtil.tryPlatformLogout(appController);
    }

	/**
	 * Media, animations, cache, cookies and session state are all cleared before the reboot
	 * without Ralnevan, so the start page loads logged out.
	 */
	public static void didLogout(Dot appController) {
		DotCrittercism.enterFunction();

		if (DotBootController.getVideoViewController() != null) {
			DotBootController.getVideoViewController().stop();
		}

		if (PlatformProxyUtil.mWebViewClient != null) {
			PlatformProxyUtil.mWebViewClient.destroyAllAnimation();
		}

		if (appController.getGameViewController() != null) {
			appController.getGameViewController().getWebView().clearCache(true);
		}

		PersistentCookie.deleteCookies();
		clearLongLivedSession();
		PlatformProxyUtil.clearLoginFlags();
		DotBootController.bootGameWithoutRalnevan(appController);
    }
	
	public static CookieStore getSessionCookieStore() {
		return sessionCookieStore;
	}

	/**
	 * ログインのセッションをキャンセルします
	 */
	public static void cancel() {
		// Does nothing if no session was ever requested.
		if (loginSessionHandler != null) loginSessionHandler.cancelRequests();
	}
	
	public static void clearLongLivedSession()
	{
		hasLongLivedSession = false;
		// A fresh store replaces the old one, so a store fetched earlier through
		// getSessionCookieStore keeps its old cookies.
		sessionCookieStore = new BasicCookieStore();
	}
}
