package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * An app-wide device id in the OpenUDID manner: 64 random bits as 16 hex digits, made on first use
 * and kept in the app's preferences.
 */
public class OpenUDID {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	public static String getOpenUDID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String udid = prefs.getString(PREF_KEY, null);
		if (udid == null) {
			// %016x prints a long as unsigned, zero-padded hex: 255 gives "00000000000000ff" and
			// -1 gives "ffffffffffffffff".
			udid = String.format("%016x", new SecureRandom().nextLong());
			// commit writes synchronously, so later calls read the same id.
			prefs.edit().putString(PREF_KEY, udid).commit();
		}
		return udid;
	}
}
