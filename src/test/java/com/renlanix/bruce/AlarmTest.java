/*
 * Checks alarm scheduling and delivery through the app driver and BruceAlarmReceiver under
 * Robolectric. The first test schedules two alarms with the driver's jniMethod17 and cancels one
 * with jniMethod18. It then fires the remaining PendingIntent and follows the notification's
 * content intent back into PocketSat3, until a new engine init carries the alarm id. The second
 * test calls the receiver directly and checks that it posts nothing when the intent's app class is
 * absent or does not resolve.
 */
package com.renlanix.bruce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.renlanix.pocketsat3.PocketSat3;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@Test
	public void anAlarmNotifiesAndReopensTheAppWithItsId() throws Exception {
		ActivityController<PocketSat3> app = Host.launch();
		PocketSat3 activity = app.get();
		Host.createSurface(activity);
		// Half a day after the epoch, and a later one that is cancelled.
		Host.call(activity, "jniMethod17", 7, 2440588.0, "Pass", "Overhead at 12:00");
		Host.call(activity, "jniMethod17", 8, 2440589.5, "Other", "Cancelled");
		Host.call(activity, "jniMethod18", 8);

		List<ScheduledAlarm> alarms =
				shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
		// Only the alarm with id 7 is left, so jniMethod18 with 8 removed just the alarm scheduled
		// under id 8.
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
		// The trigger follows from the day value passed for id 7: 2440588.0 - 2440587.5, the
		// Julian day of the Unix epoch, is 0.5 day, and 0.5 × 86,400,000 = 43,200,000 ms.
		assertEquals(43200000L, alarms.get(0).getTriggerAtMs());

		alarms.get(0).operation.send();
		// The broadcast started by send() only runs once the main looper is idled, so notification
		// 7 exists before it is read.
		shadowOf(activity.getMainLooper()).idle();
		Notification notification =
				shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
		int icon = activity.getResources().getIdentifier("icon", "drawable", activity.getPackageName());
		// getIdentifier returns 0 for a missing resource, so this keeps the next check from
		// passing on two zeros.
		assertNotEquals(0, icon);
		assertEquals(icon, notification.icon);
		assertEquals("Pass", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Overhead at 12:00",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PocketSat3.class.getName(), open.getComponent().getClassName());
		app.newIntent(open);
		// Drains what the GL thread has queued, so the engine log read below ends with the init
		// from the second createSurface.
		Host.glThread(activity);
		Host.createSurface(activity);
		List<String> engine = Host.engine();
		// The fourth number is the alarm id carried by the reopening intent; a plain launch gives
		// -1 there, as LaunchTest shows.
		assertTrue(engine.get(engine.size() - 1).matches("nativeInit \\d+ \\d+ \\d+ 7"));
	}

	@Test
	public void aBroadcastWithoutAKnownAppClassPostsNothing() {
		Application context = RuntimeEnvironment.getApplication();
		Intent alarm = new Intent(context, BruceAlarmReceiver.class)
				.putExtra("alarm_id", 3).putExtra("alarm_title", "T").putExtra("alarm_message", "M");
		new BruceAlarmReceiver().onReceive(context, alarm);
		// putExtra changes the same Intent, so this second delivery keeps the id, title and
		// message and adds a class name that does not resolve.
		new BruceAlarmReceiver().onReceive(context,
				alarm.putExtra("app_class_name", "com.renlanix.pocketsat3.Missing"));
		assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
	}
}
