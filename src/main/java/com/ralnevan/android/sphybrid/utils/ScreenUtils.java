package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and the status bar height, read once by init from the activity's display.
 * The getters return 0 until init has run.
 */
public class ScreenUtils {
	private static int screenWidth;
	private static int screenHeight;
	private static int statusBarHeight;

	/**
	 * The fields are static: the last init wins for every caller.
	 */
	public static void init(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// The framework's own dimension; without it, the usual 25dp.
		Resources res = activity.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// For example, a density of 2.0 gives 50 pixels; the cast truncates.
		statusBarHeight = (id > 0) ? res.getDimensionPixelSize(id) : (int) (25 * metrics.density);
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int getStatusBarHeight() {
		return statusBarHeight;
	}
}
