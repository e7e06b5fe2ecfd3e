/*
 * Robolectric tests for local notifications scheduled through the activity. scheduleAndFire builds
 * an MTFPNotificationData with a 60 s delay and checks that an alarm was set at least that far
 * ahead. It then fires the alarm, idles through Host.idle, and returns the NotificationManager for
 * inspection. runsWith sets the running task and the app process's importance through the
 * ActivityManager shadow. One test sees a notification posted while the process is cached; the
 * other sees none posted when foreground enable is off and the process reports foreground.
 */
package jp.co.melvinor.gyakusai6en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MTFPPushServiceTest {

	/** The game's task stays on top, as newer platforms report it; its process has this importance. */
	private static void runsWith(BootActivity activity, int importance) {
		ActivityManager manager = activity.getSystemService(ActivityManager.class);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, BootActivity.class);
		// The only task reported has the game's BootActivity as its top activity.
		shadowOf(manager).setTasks(Collections.singletonList(task));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				activity.getPackageName(), 1, new String[] { activity.getPackageName() });
		// The single process entry names the package as both process and package, with the
		// importance the test passes: cached or foreground.
		process.importance = importance;
		shadowOf(manager).setProcesses(Collections.singletonList(process));
	}

	/** As the engine: hands the activity a notification, then the alarm fires. */
	private static NotificationManager scheduleAndFire(BootActivity activity, boolean foregroundEnable) {
		MTFPNotificationData data = new MTFPNotificationData();
		data.setTitle("Title");
		data.setText("Come back to the game");
		data.setTicker("Ticker");
		data.setIcon(android.R.drawable.ic_dialog_info);
		// The alarm's trigger time must be at or after the time taken below plus these 60000 ms.
		data.setDelay(60000);
		data.setForegroundEnable(foregroundEnable);
		// Taken before the schedule call, so the lower bound holds whatever time the activity
		// reads itself.
		long scheduledAt = System.currentTimeMillis();
		activity.scheduleLocalNotification(data);

		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// If scheduling set no alarm, this is null and the next line fails.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= scheduledAt + 60000);
		// fireAlarm sends the alarm's PendingIntent, and Host.idle lets the resulting work run
		// before the manager is inspected.
		alarms.fireAlarm(alarm);
		Host.idle();
		return activity.getSystemService(NotificationManager.class);
	}

	@Test
	public void scheduledNotificationIsPostedWhenItsAlarmFires() {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		runsWith(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		NotificationManager notifications = scheduleAndFire(activity, false);

		// Exactly one notification, carrying the title and text as extras and the ticker as
		// tickerText.
		assertEquals(1, shadowOf(notifications).size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back to the game", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ticker", notification.tickerText.toString());
	}

	@Test
	public void notificationWithoutForegroundEnableIsNotPostedWhileTheGameIsInFront() {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		runsWith(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

		// Same setup with a foreground process: the alarm still fires, but nothing is posted.
		assertEquals(0, shadowOf(scheduleAndFire(activity, false)).size());
	}
}
