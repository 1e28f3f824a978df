package jp.obtarel.dot;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * IdentifierUtil
 *   端末の識別子を返すヘルパークラス
 */
public class IdentifierUtil {

	private static final String TAG = "IdentifierUtil";

	/**
	 * Returns ODIN1 (ODIN1 is obsolete), or an empty string if it is unavailable
	 *
	 * @param context
	 * @return ODIN1
	 */
	public static String odin1(Context context) {
		return notNull(ODIN.getODIN1(context));
	}

	/**
	 * Returns SHA1 of MAC address.
	 * @param context
	 * @return SHA1 of MAC address
	 */
	public static String sha1MacAddress(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();
		return notNull(ODIN.SHA1(macAddress));
	}

	/**
	 * Returns Android ID
	 *
	 * @param context
	 * @return Android ID
	 */
	public static String androidId(Context context) {
		return notNull(ODIN.getAndroidId(context));
	}

	/**
	 * Returns mobile device identifier (IMEI for GSM; MEID for CDMA phones)
	 *
	 * @param context
	 * @return mobile device identifier
	 */
	public static String tmDeviceId(Context context) {
		TelephonyManager tm = getTelephonyManager(context);
		// Telephony values can be null, for example without a SIM. notNull maps them to "".
		return notNull(tm.getDeviceId());
	}

	/**
	 * Returns the unique subscriber ID, for example, the IMSI for a GSM phone.
	 *
	 * @param context
	 * @return Subscriber ID
	 */
	public static String tmSubscriberId(Context context) {
		TelephonyManager tm = getTelephonyManager(context);
		return notNull(tm.getSubscriberId());
	}

	/**
	 * Returns the serial number of the SIM, if applicable. Returns an empty string if it is unavailable.
	 *
	 * @param context
	 * @return SIM serial number
	 */
	public static String tmSimSerialNumber(Context context) {
		TelephonyManager tm = getTelephonyManager(context);
		return notNull(tm.getSimSerialNumber());
	}

	public static String installReferrer(Context context) {
		String result = null;
		// Only the first line of the referrer file is read. A missing or unreadable file gives "".
		File file = new File(context.getFilesDir().getAbsolutePath() + "/referrer");
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			result = br.readLine();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return notNull(result);
	}

	public static void dump(Context context) {
		Log.d(TAG, "odin1=" + odin1(context));
		Log.d(TAG, "sha1MacAddress=" + sha1MacAddress(context));
		Log.d(TAG, "androidId=" + androidId(context));
		Log.d(TAG, "tmDeviceId=" + tmDeviceId(context));
		Log.d(TAG, "tmSimSerialNumber=" + tmSimSerialNumber(context));
		Log.d(TAG, "tmSubscriberId=" + tmSubscriberId(context));
		Log.d(TAG, "installReferrer=" + installReferrer(context));
	}

	/**
	 * Every getter returns "" instead of null, so callers can concatenate or store results without
	 * null checks.
	 */
	private static String notNull(String s) { return (s == null) ? "" : s; }

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
