/*
 * Schedules local notifications through SgeApp and checks them on Robolectric's alarm and
 * notification shadows. Three calls with two ids must leave two alarms, with the repeated id
 * taking its later time. Firing the first alarm must post a notification whose tap reopens
 * SgeActivity. Cancelling both ids must clear the alarms and the shown notification.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.co.ixvirio.VR.R;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private static long at(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		// Clearing first zeroes the milliseconds and any unset field, so the expected trigger
		// times compare exactly; both sides use the default time zone.
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);
		return calendar.getTimeInMillis();
	}

	@Test
	public void notificationsAreScheduledShownAndCancelled() {
		SgeActivity activity = Native.launch().get();
		SgeApp app = activity.getSgeApp();
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);

		// The month argument is 1-based: 1 here is expected as Calendar.JANUARY and 12 below as
		// Calendar.DECEMBER.
		app.notifyLocalNotification(1, "first", "one", 2030, 1, 2, 3, 4, 5);
		app.notifyLocalNotification(2, "second", "two", 2031, 12, 31, 23, 59, 58);
		app.notifyLocalNotification(2, "second", "later", 2031, 12, 31, 23, 59, 59);
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
		assertEquals(at(2030, Calendar.JANUARY, 2, 3, 4, 5), scheduled.get(0).getTriggerAtMs());
		assertEquals(at(2031, Calendar.DECEMBER, 31, 23, 59, 59), scheduled.get(1).getTriggerAtMs());

		alarms.fireAlarm(scheduled.get(0));
		// Firing only hands over the alarm's intent; idling the main looper lets it run, so the
		// notification exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals("first", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("one", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.mipmap.ic_launcher, shown.icon);
		assertEquals(SgeActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		app.cancelLocalNotification(2);
		app.cancelLocalNotification(1);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
