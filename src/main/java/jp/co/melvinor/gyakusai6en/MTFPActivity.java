package jp.co.melvinor.gyakusai6en;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.File;
import java.io.IOException;

/**
 * Loads the native engine, shows its GL view as the content and tells the engine each step of the
 * activity's lifecycle.
 */
public class MTFPActivity extends Activity {
	/** The engine library's name, passed to the engine as its soname too. */
	private static final String ENGINE_LIBRARY = "mtfp";
	/** The expansion files' version, the one LaunchCheckActivity checks. */
	private static final int EXPANSION_FILE_VERSION = 5;

	/** The expansion files that hold the movies, opened on create. */
	private static ExpansionZipFile movieZipFile;

	private MTFPGLTextureView glView;
	private GoogleApiClient apiClient;

	static ExpansionZipFile getMovieZipFile() {
		return movieZipFile;
	}

	/** The Google Play games client, connected while the activity is started. */
	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The library has to be loaded before any MTFPJNI call, including the notify at the end of
		// this method.
		System.loadLibrary(ENGINE_LIBRARY);
		// This is a static field, so each onCreate replaces the files opened by an earlier
		// instance.
		movieZipFile = openExpansionFiles();
		apiClient = new GoogleApiClient.Builder(this).addApi(Games.API).build();
		glView = new MTFPGLTextureView(this);
		setContentView(glView);
		MTFPJNI.notifyOnCreate(this, ENGINE_LIBRARY, getAssets());
	}

	/**
	 * Opens the main expansion file, then the patch, skipping any that is not in the OBB folder; the
	 * patch's entries stand over the main one's.
	 */
	private ExpansionZipFile openExpansionFiles() {
		// A file that fails to open is logged and skipped. The result is never null, but it may
		// hold no file at all.
		ExpansionZipFile zipFile = new ExpansionZipFile();
		for (boolean isMain : new boolean[] { true, false }) {
			File file = new File(getObbDir(),
					ExpansionFileUtils.getExpansionFileName(this, isMain, EXPANSION_FILE_VERSION));
			if (file.exists()) {
				try {
					zipFile.addFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return zipFile;
	}

	/**
	 * Schedules a local notification: after the data's delay, MTFPPushService receives it and posts
	 * it.
	 */
	public void scheduleLocalNotification(MTFPNotificationData data) {
		int notificationId = data.getNotificationId();
		Intent intent = new Intent(this, MTFPPushService.class)
				.putExtra("contentTitle", data.getTitle())
				.putExtra("contentText", data.getText())
				.putExtra("tickerText", data.getTicker())
				.putExtra("icon", data.getIcon())
				.putExtra("soundFile", data.getSoundFile())
				.putExtra("soundDefault", data.getSoundDefault())
				.putExtra("foregroundEnable", data.getForegroundEnable())
				.putExtra("notificationid", notificationId);
		// The notification id is also the request code. With FLAG_UPDATE_CURRENT, scheduling the
		// same id again updates that alarm's extras and replaces the alarm instead of adding a
		// second one.
		PendingIntent broadcast = PendingIntent.getBroadcast(this, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + data.getDelay(), broadcast);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with disconnect in onStop, so the client is connected only between start and
		// stop.
		apiClient.connect();
		MTFPJNI.notifyOnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MTFPJNI.notifyOnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MTFPJNI.notifyOnResume();
	}

	@Override
	protected void onPause() {
		// Pause and stop tell the engine before super runs, which is the reverse of start and
		// resume.
		MTFPJNI.notifyOnPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		MTFPJNI.notifyOnStop();
		apiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// While the surface is up, the render thread reports the destroy once it has stopped
		// drawing; otherwise the engine is told here.
		if (glView.isAvailable()) {
			// The flag is static, so it is shared by every instance of the view.
			MTFPGLTextureView.destroyPending = true;
		} else {
			MTFPJNI.notifyOnDestroy();
		}
		super.onDestroy();
	}
}
