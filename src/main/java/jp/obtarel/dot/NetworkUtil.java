package jp.obtarel.dot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.ralnevan.ww.android.network.RequestThreadPool;

/**
 * Network helpers of the game: connectivity, and the HTTP client for the game server, which
 * answers basic auth with the game's Credentials and keeps its cookies in the login session's
 * cookie store (from where the session cookies are copied to the WebView).
 */
public class NetworkUtil {

	public static boolean isNetworkConnectedOrConnecting(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives false; a network still connecting counts as true.
		return info != null && info.isConnectedOrConnecting();
	}

	public static AsyncHttpClient createAsyncHttpClientWithBasicAuth(Context context) {
		AsyncHttpClient client = RequestThreadPool.newAsyncHttpClient();
		client.setBasicAuth(Credentials.getUsername(), Credentials.getPassword());
		// Cookies this client receives land in the login session's store, which
		// syncCookiesWithWebview copies to the WebView.
		client.setCookieStore(DotLoginSession.getSessionCookieStore());
		return client;
	}

	/**
	 * The WebView's basic auth challenges are answered with the same Credentials.
	 */
	public static void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// The WebView authenticates with the same credentials as the HTTP client.
		handler.proceed(Credentials.getUsername(), Credentials.getPassword());
	}
}
