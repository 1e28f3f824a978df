package jp.obtarel.dot;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ODIN (Open Device Identification Number): ODIN1 is the SHA-1 of the Android ID, in lower-case
 * hex.
 */
public class ODIN {

	public static String getODIN1(Context context) {
		return SHA1(getAndroidId(context));
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * SHA-1 of the text as lower-case hex; null for null text.
	 */
	public static String SHA1(String text) {
		if (text == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 makes one byte per char; another charset would give a different hash for
			// non-ASCII text.
			byte[] digest = md.digest(text.getBytes("iso-8859-1"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking stops sign extension: byte -1 becomes 255 and prints "ff". The 20 digest
				// bytes give 40 hex chars.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
