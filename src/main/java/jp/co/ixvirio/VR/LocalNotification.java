/*
 * Schedules a wake-up alarm that later raises a notification, and removes either one by id. notify
 * puts the id, title and text into the alarm's broadcast intent, so nothing has to be stored
 * between scheduling and firing. onReceive reads those extras back and posts a notification that
 * opens SgeActivity when tapped. cancel must rebuild a PendingIntent equal to the scheduled one,
 * and it can because both use the same component and request code.
 */
package jp.co.ixvirio.VR;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import jp.veltavia.sge.SgeActivity;

/**
 * Local notifications: an alarm at the given local date and time brings the id, title and text
 * back to this receiver, which shows them; the id keys both the alarm and the notification.
 */
public class LocalNotification extends BroadcastReceiver {
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_TEXT = "text";

	/**
	 * The id is the request code. Calling notify again with the same id therefore matches the
	 * existing PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new extras, so the old alarm is
	 * replaced rather than doubled. Extras take no part in intent matching, which is why cancel
	 * can pass a bare intent.
	 */
	private static PendingIntent getAlarmIntent(Context context, int id, Intent intent) {
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// month is 1 to 12
	public static void notify(Context context, int id, String title, String text, int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so the trigger lands exactly on the
		// given second and not at a fraction taken from the current time.
		calendar.clear();
		// Calendar months start at zero, so month 1 (January) becomes 0 and 12 becomes 11. The
		// time is read in the device's default time zone.
		calendar.set(year, month - 1, day, hour, minute, second);
		Intent intent = new Intent(context, LocalNotification.class)
				.putExtra(EXTRA_ID, id)
				.putExtra(EXTRA_TITLE, title)
				.putExtra(EXTRA_TEXT, text);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at that wall-clock time. A time that has already passed
		// makes the alarm fire at once.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), getAlarmIntent(context, id, intent));
	}

	public static void cancel(Context context, int id) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getAlarmIntent(context, id, new Intent(context, LocalNotification.class)));
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This also removes a notification that is already on screen, not only one still waiting
		// on the alarm.
		notificationManager.cancel(id);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With no id extra, 0 is used, and that becomes both the notification id and the request
		// code.
		int id = intent.getIntExtra(EXTRA_ID, 0);
		// Every one of these intents is equal, so the request code id is what keeps one
		// PendingIntent per notification. setAutoCancel below removes the notification when it is
		// tapped.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, new Intent(context, SgeActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
				.setContentText(intent.getStringExtra(EXTRA_TEXT))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notificationBuilder.build());
	}
}
