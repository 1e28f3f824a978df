package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.sphybrid.AppConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * The WebView's cookies for the game server's domain, kept across runs: saveCookies stores them in
 * the app's preferences, loadCookies puts the stored ones back into the WebView, deleteCookies
 * removes both. context is the application context, set by Dot before booting.
 */
public class PersistentCookie {
	private static final String TAG = "PersistentCookie";
	private static final String PREFS_NAME = "persistent_cookie";
	private static final String PREF_KEY = "cookies";

	public static Context context;

	private static String ourURL() {
		// Cookies are read and written for the game server's base URL.
		return AppConfig.makeGameServerURL("");
	}

	/**
	 * The cookies the WebView sends to the game server, by name.
	 */
	private static Map<String, String> cookiesInOurDomain() {
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		String header = CookieManager.getInstance().getCookie(ourURL());
		if (header != null) {
			// The header reads "a=1; b=2". The split is on the first '=', so "t=a=b" gives name t
			// and value "a=b". Parts with no name are skipped.
			for (String pair : header.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
		return cookies;
	}

	public static String getValueInOurDomain(String name) {
		return cookiesInOurDomain().get(name);
	}

	public static void setCookie(String name, String value) {
		CookieManager.getInstance().setCookie(ourURL(), name + "=" + value);
	}

	public static void saveCookies() {
		String header = CookieManager.getInstance().getCookie(ourURL());
		SharedPreferences.Editor e = prefs().edit();
		// With no cookies, the stored copy is removed rather than kept.
		if (header == null) {
			e.remove(PREF_KEY);
		} else {
			e.putString(PREF_KEY, header);
		}
		e.commit();
		DotCrittercism.Log.d(TAG, "saveCookies");
	}

	public static void loadCookies() {
		String header = prefs().getString(PREF_KEY, null);
		if (header == null) {
			return;
		}
		for (String pair : header.split(";")) {
			// Each pair is set back bare, with none of its original attributes.
			if (pair.indexOf('=') > 0) {
				CookieManager.getInstance().setCookie(ourURL(), pair.trim());
			}
		}
		// sync writes the cookies out so the WebView sends them.
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Removes the WebView's cookies, the game server's among them, and forgets the stored ones. The
	 * cookie manager removes cookies only as a whole: one set again already expired may be dropped
	 * instead of replacing the stored one.
	 */
	public static void deleteCookies() {
		// This clears every domain, not only the game server's.
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
		prefs().edit().remove(PREF_KEY).commit();
	}

	/**
	 * Copies the cookies of an HTTP client's store (the game session's) into the WebView, so the
	 * page is requested with them.
	 */
	public static void syncCookiesWithWebview(CookieStore cookieStore) {
		CookieManager cookieManager = CookieManager.getInstance();
		// Each cookie is set for the game server URL whatever its own domain; only its path is
		// carried over.
		for (Cookie cookie : cookieStore.getCookies()) {
			String value = cookie.getName() + "=" + cookie.getValue();
			if (cookie.getPath() != null) {
				value += "; path=" + cookie.getPath();
			}
			cookieManager.setCookie(ourURL(), value);
		}
		CookieSyncManager.getInstance().sync();
	}

	private static SharedPreferences prefs() {
		// context must be set first; it is static and read on every call.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
