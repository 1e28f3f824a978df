package jp.obtarel.dot;

import android.content.Context;
import android.webkit.WebStorage;

import java.io.File;

/**
 * Platform services for the game page. context is the application context, set by Dot before
 * booting.
 */
public class PlatformBridge {
	public static Context context;

	/**
	 * Clears the page's web storage: the WebView's storage and the local storage directory that
	 * DotBootController gives the WebView as its database path.
	 */
	public static void storageClear() {
		WebStorage.getInstance().deleteAllData();
		File dir = context.getDir("localstorage", Context.MODE_PRIVATE);
		// listFiles gives null when the path is not a readable directory, and then nothing is
		// deleted. The directory itself is kept and only its contents go.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteRecursively(f);
			}
		}
	}

	/**
	 * Children are removed first because File.delete fails on a directory that is not empty. A
	 * plain file has no children (listFiles gives null), which ends the recursion.
	 */
	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}
}
