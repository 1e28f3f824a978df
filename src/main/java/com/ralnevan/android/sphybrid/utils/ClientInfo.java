package com.ralnevan.android.sphybrid.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Describes the client to the game server: platform, OS version, device model, app version and
 * locale, by name. With urlEncode the values are URL-encoded.
 */
public class ClientInfo {

	public static Map<String, String> getClientInfo(Context context, boolean urlEncode) {
		// Insertion ordered, so the fields come out in this order.
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("client_os", "android");
		info.put("client_os_version", Build.VERSION.RELEASE);
		info.put("client_model", Build.MODEL);
		info.put("client_locale", Locale.getDefault().toString());

		String appVersion = "";
		try {
			// The numeric version code, not the version name; empty when the package cannot be
			// found.
			appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("ClientInfo", "package not found: " + context.getPackageName());
		}
		info.put("client_app_version", appVersion);

		if (urlEncode) {
			for (Map.Entry<String, String> e : info.entrySet()) {
				// Replacing values during iteration is allowed; only adding or removing entries is
				// not.
				e.setValue(Uri.encode(e.getValue()));
			}
		}
		return info;
	}
}
