/*
 * Turns a received broadcast Intent into a status-bar notification. onReceive first decides
 * whether to show anything: it goes ahead when the foregroundEnable extra is true, or when
 * isAppInForeground reports that this app's process is not in the foreground. It then reads the
 * title, text, ticker, icon, sound and ID from fixed extra key names and passes the built
 * notification to NotificationManager. Those key names must match the ones put into the Intent.
 */
package jp.co.melvinor.android.mtfp;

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
import android.text.TextUtils;

import java.util.List;

/**
 * 受け取った Intent の内容から通知を表示する BroadcastReceiver.
 */
public class MTFPPushService extends BroadcastReceiver {

	/** このアプリのプロセスがフォアグラウンドかを判定する.
	 * @param context アプリのコンテキスト.
	 * @return このアプリがフォアグラウンドなら true.
	 */
	public boolean isAppInForeground(Context context) {
		ActivityManager systemService = (ActivityManager) context.getSystemService("activity");
		String packageName = context.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> processes = systemService.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (packageName.equals(process.processName)) {
				// Only the first process whose name equals the package name decides the result,
				// and any importance other than foreground, such as visible or service, counts as
				// background.
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		// If no process matches the package name, the app is treated as background, so a
		// notification will be shown.
		return false;
	}

	/** フォアグラウンドでの通知が有効、またはアプリがフォアグラウンドでない場合に通知を表示する.
	 * @param context アプリのコンテキスト.
	 * @param intent 通知の情報.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// When foregroundEnable is true, the process lookup is skipped entirely, and a missing
		// extra defaults to false.
		if (intent.getBooleanExtra("foregroundEnable", false) || !isAppInForeground(context)) {
			NotificationManager systemService = (NotificationManager) context.getSystemService("notification");
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			PendingIntent activity = PendingIntent.getActivity(context, 0, new Intent(context, BootActivity.class), 0);
			int i = Build.VERSION.SDK_INT;
			builder.setContentIntent(activity);
			// On API 21 and above, a full-screen intent is also set, aimed at an Intent limited to
			// this package with no component.
			if (i >= 21) {
				builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, new Intent().setPackage(context.getPackageName()), 0), true);
			}
			builder.setSmallIcon(intent.getIntExtra("icon", 0));
			builder.setTicker(intent.getStringExtra("tickerText"));
			builder.setContentText((CharSequence) intent.getStringExtra("contentText"));
			builder.setContentTitle((CharSequence) intent.getStringExtra("contentTitle"));
			// An empty or absent soundFile leaves the custom sound unset.
			if (!TextUtils.isEmpty(intent.getStringExtra("soundFile"))) {
				builder.setSound(Uri.parse(intent.getStringExtra("soundFile")));
			}
			if (intent.getBooleanExtra("soundDefault", false)) {
				// 1 is Notification.DEFAULT_SOUND, so the system default sound plays.
				builder.setDefaults(1);
			}
			builder.setAutoCancel(true);
			Notification notification = builder.build();
			// A missing ID falls back to 0, and posting again with an ID already on screen
			// replaces that notification.
			systemService.notify(intent.getIntExtra("notificationid", 0), notification);
		}
	}

}
