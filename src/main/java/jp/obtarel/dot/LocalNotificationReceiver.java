package jp.obtarel.dot;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Local notifications of the game page: callLocalNotification schedules one with the alarm
 * manager, cancelLocalNotification cancels it by id, and when the alarm fires this receiver shows
 * the notification, which opens Dot. Scheduling the same id again replaces the earlier one.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	private static final String TAG = "LocalNotificationReceiver";

	private static final String EXTRA_ID = "localNotificationId";
	private static final String EXTRA_TICKER = "localNotificationTicker";
	private static final String EXTRA_TITLE = "localNotificationTitle";
	private static final String EXTRA_MESSAGE = "localNotificationMessage";
	private static final String EXTRA_BADGE = "localNotificationBadge";
	private static final String EXTRA_REMOVE = "localNotificationRemove";
	private static final String EXTRA_REMOVE_ALL = "localNotificationRemoveAll";

	/**
	 * Schedules notification id to fire time seconds from now. When it fires, isRemoveAllNotify
	 * first removes every notification of the app shown so far, isRemoveNotify the one shown
	 * earlier under the same id; badgeNumber is shown as the notification's number.
	 */
	public static void callLocalNotification(Context context, long time, int id, String tickerText, String title, String message,
			int badgeNumber, boolean isRemoveNotify, boolean isRemoveAllNotify) {
		DotCrittercism.Log.i(TAG, "callLocalNotification id=" + id + " in " + time + "s");
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_TICKER, tickerText);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_BADGE, badgeNumber);
		intent.putExtra(EXTRA_REMOVE, isRemoveNotify);
		intent.putExtra(EXTRA_REMOVE_ALL, isRemoveAllNotify);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// time is in seconds and the sum is a long, so there is no int overflow: 90 fires 90000 ms
		// from now. RTC_WAKEUP wakes the device.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000, alarmIntent(context, id, intent));
	}

	/**
	 * Cancels the scheduled notification id, and removes it if it is already shown.
	 */
	public static void cancelLocalNotification(Context context, int id) {
		DotCrittercism.Log.i(TAG, "cancelLocalNotification id=" + id);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Matching a PendingIntent ignores extras, so an intent of this class with request code id
		// finds the one that was scheduled.
		am.cancel(alarmIntent(context, id, new Intent(context, LocalNotificationReceiver.class)));
		notificationManager(context).cancel(id);
	}

	private static PendingIntent alarmIntent(Context context, int id, Intent intent) {
		// The request code id keeps the ids apart. FLAG_UPDATE_CURRENT puts the new extras into an
		// existing intent, and setting an alarm with an equal intent replaces the earlier alarm.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static NotificationManager notificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without an id counts as id 0.
		int id = intent.getIntExtra(EXTRA_ID, 0);
		DotCrittercism.Log.i(TAG, "onReceive id=" + id);

		NotificationManager nm = notificationManager(context);
		// Remove-all wins over removing the single id.
		if (intent.getBooleanExtra(EXTRA_REMOVE_ALL, false)) {
			nm.cancelAll();
		} else if (intent.getBooleanExtra(EXTRA_REMOVE, false)) {
			nm.cancel(id);
		}

		// Opens the running game if there is one, else starts it.
		Intent open = new Intent(context, Dot.class);
		// fromOnCreate and fromOnNewIntent recognise a notification open by this extra.
		open.putExtra(EXTRA_ID, id);
		// NEW_TASK is needed because the activity is started from a receiver context. CLEAR_TOP
		// with SINGLE_TOP hands the intent to a running Dot through onNewIntent.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A request code per id gives each notification its own intent, carrying its own id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setTicker(intent.getStringExtra(EXTRA_TICKER))
				.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
				.setContentText(intent.getStringExtra(EXTRA_MESSAGE))
				.setNumber(intent.getIntExtra(EXTRA_BADGE, 0))
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		// Notifying under an id that is already shown replaces that notification.
		nm.notify(id, notification);
	}

	/**
	 * Called from Dot.onCreate. True when Dot was opened from a local notification while the game
	 * already runs below it in the task: this extra instance is then to be finished, which shows
	 * the running game.
	 */
	public static boolean fromOnCreate(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null || !intent.hasExtra(EXTRA_ID)) {
			return false;
		}
		DotCrittercism.Log.i(TAG, "opened from local notification " + intent.getIntExtra(EXTRA_ID, 0));
		// Not the task root means another activity lies below this one in the task.
		return !activity.isTaskRoot();
	}

	/**
	 * Called from Dot.onNewIntent: the running game was brought to the front by a local
	 * notification. Nothing more to do than note it; true when the intent came from one.
	 */
	public static boolean fromOnNewIntent(Activity activity, Intent intent) {
		if (intent == null || !intent.hasExtra(EXTRA_ID)) {
			return false;
		}
		DotCrittercism.Log.i(TAG, "resumed from local notification " + intent.getIntExtra(EXTRA_ID, 0));
		return true;
	}
}
