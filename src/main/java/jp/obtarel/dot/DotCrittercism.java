/*
 * Thin wrapper over Crittercism crash reporting, with isEnable gating every call. Nothing is sent
 * until enable succeeds with a non-empty app id. Before that, breadcrumbs from enterFunction,
 * exitFunction and the Log helpers are dropped, although Log still writes to the Android log.
 */
package jp.obtarel.dot;

import android.content.Context;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

public class DotCrittercism {
	public static boolean isEnable = false;
	public static void enable(Context context, String crittercismAppID) {
		if (crittercismAppID != null && !crittercismAppID.isEmpty())
		{
			JSONObject crittercismConfiguration = new JSONObject();

			try
			{
				// If building the configuration fails, enable returns before init, so isEnable
				// stays false and all later calls stay silent.
				crittercismConfiguration.put("installNdk", true);
			}
			catch (JSONException e)
			{
				Log.e("onCreate", "Failed putting a value to JSON.");

				return;
			}

			Crittercism.init(context, crittercismAppID, crittercismConfiguration);
			// isEnable is set before setUDID runs, because setUDID checks the same flag.
			isEnable = true;
			setUDID( context );
		}
	}

	public static void setNickName(String nick){
		if (isEnable) Crittercism.setUsername(nick);
	}

	private static void setUDID(Context context){
		if (isEnable) {
			JSONObject object = new JSONObject();
			try {
				String udid = OpenUDID.getOpenUDID(context);
				object.put("udid", udid );
				// A JSON failure here is swallowed and no metadata is sent.
				Crittercism.setMetadata(object);
			}catch (org.json.JSONException e) {
			}
		}
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		if (isEnable) Crittercism.leaveBreadcrumb(breadcrumb);
	}

	public static void enterFunction() {
		StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
		// Frame 3 of the current thread's trace is recorded as "Class.method"; if the trace has
		// fewer than four frames, nothing is recorded.
		if (stackTraceElement.length > 3) {
			StackTraceElement calleeStackTraceElement = stackTraceElement[3];

			leaveBreadcrumb(calleeStackTraceElement.getClassName() + "." + calleeStackTraceElement.getMethodName());
		}
	}

	public static void exitFunction() {
		StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
		if (stackTraceElement.length > 3) {
			StackTraceElement calleeStackTraceElement = stackTraceElement[3];

			leaveBreadcrumb(calleeStackTraceElement.getClassName() + "." + calleeStackTraceElement.getMethodName() + ":Exit");
		}
	}

	public static void crushTest() {
		String strt = null;
		// Calling charAt on the null reference throws a NullPointerException, which propagates to
		// the caller.
		strt.charAt(2);
	}

	public static class Log {
		/**
		 * Each level writes to the Android log and then leaves a breadcrumb of the form
		 * "I:tag:msg" using its own letter.
		 */
		public static void i(String tag, String msg) {
			android.util.Log.i(tag, msg);
			leaveBreadcrumb("I" + ":" + tag + ":" + msg);
		}

		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg);
			leaveBreadcrumb("D" + ":" + tag + ":" + msg);
		}

		public static void w(String tag, String msg) {
			android.util.Log.w(tag, msg);
			leaveBreadcrumb("W" + ":" + tag + ":" + msg);
		}

		public static void e(String tag, String msg) {
			android.util.Log.e(tag, msg);
			leaveBreadcrumb("E" + ":" + tag + ":" + msg);
		}
	}
}
