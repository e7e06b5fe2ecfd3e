/*
 * Posts a notification when its broadcast arrives, reading all contents from the intent's extras:
 * icon, ticker, text, title, sound and notification id. Unless the foregroundEnable extra is true,
 * nothing is posted while the app's process is in the foreground. Tapping the notification opens
 * BootActivity and dismisses it.
 */
package jp.co.melvinor.gyakusai6en;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class MTFPPushService extends BroadcastReceiver {

	private static boolean isAppInForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();
		// The app's own process is asked for its importance: getRunningTasks returns only the
		// caller's own tasks on newer platforms, so its task is on top even in the background.
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		// Returns false when no running process carries the package name.
		for (ActivityManager.RunningAppProcessInfo process : list) {
			if (packageName.equals(process.processName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}

		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Because of short-circuit order, the process list is queried only when posting in the
		// foreground is not allowed.
		if (!intent.getBooleanExtra("foregroundEnable", false) && isAppInForeground(context)) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context,
				BootActivity.class), 0);

		// The content intent is the same in both branches; on Lollipop and later, a full-screen
		// intent wrapping an empty Intent is also attached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setContentIntent(pendingIntent);
			builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, new Intent(), 0), true);
		} else {
			builder.setContentIntent(pendingIntent);
		}

		int icon = intent.getIntExtra("icon", 0);
		builder.setSmallIcon(icon);
		builder.setTicker(intent.getStringExtra("tickerText"));
		builder.setContentText(intent.getStringExtra("contentText"));
		builder.setContentTitle(intent.getStringExtra("contentTitle"));

		if (!"".equals(intent.getStringExtra("soundFile"))) {
			builder.setSound(Uri.parse(intent.getStringExtra("soundFile")));
		}

		// The default sound depends only on its own flag, whatever soundFile holds.
		if (intent.getBooleanExtra("soundDefault", false)) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}

		builder.setAutoCancel(true);

		Notification notification = builder.build();
		// Posting with an id already in use replaces that notification; a missing extra gives id
		// 0.
		notificationManager.notify(intent.getIntExtra("notificationid", 0), notification);
	}
}
