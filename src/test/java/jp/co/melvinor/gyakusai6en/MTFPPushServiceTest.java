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

	/** As the engine: hands the activity a notification, then the alarm fires. */
	private static NotificationManager scheduleAndFire(BootActivity activity, boolean foregroundEnable) {
		MTFPNotificationData data = new MTFPNotificationData();
		data.setTitle("Title");
		data.setText("Come back to the game");
		data.setTicker("Ticker");
		data.setIcon(android.R.drawable.ic_dialog_info);
		data.setDelay(60000);
		data.setForegroundEnable(foregroundEnable);
		long scheduledAt = System.currentTimeMillis();
		activity.scheduleLocalNotification(data);

		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= scheduledAt + 60000);
		alarms.fireAlarm(alarm);
		Host.idle();
		return activity.getSystemService(NotificationManager.class);
	}

	@Test
	public void scheduledNotificationIsPostedWhenItsAlarmFires() {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		NotificationManager notifications = scheduleAndFire(activity, false);

		assertEquals(1, shadowOf(notifications).size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back to the game", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ticker", notification.tickerText.toString());
	}

	@Test
	public void notificationWithoutForegroundEnableIsNotPostedWhileTheGameIsInFront() {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(activity, BootActivity.class);
		shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));

		assertEquals(0, shadowOf(scheduleAndFire(activity, false)).size());
	}
}
