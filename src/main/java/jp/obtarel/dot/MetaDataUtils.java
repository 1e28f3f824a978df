package jp.obtarel.dot;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest.
 */
public class MetaDataUtils {

	/**
	 * The application's meta-data; an empty bundle when there is none.
	 */
	public static Bundle getAppMetaData(Context context) {
		Bundle metaData = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			metaData = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Callers get an empty bundle rather than null, so lookups fall back to their defaults.
		return (metaData != null) ? metaData : new Bundle();
	}
}
