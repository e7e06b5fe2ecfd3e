/*
 * Checks the license, then downloads the expansion files named in the license answer into the
 * app's obb folder. onStartCommand starts a LicenseChecker. On allow, startDownload records the
 * file list in the static licensedFiles and starts one worker thread, which fetches each missing
 * file in turn. The worker and the main-thread message handler share the pause and cellular flags
 * under lock, and the worker blocks in awaitDownloadAllowed until those flags permit progress.
 * setState updates the connected screen and the notification, and finish sets a final state,
 * clears worker and stops the service.
 */
package jp.co.melvinor.gyakusai6en;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 拡張ファイル(obb)をダウンロードするサービスです。ファイルの場所はライセンスサーバーの
 * ライセンスありの応答から得て、足りないファイルをアプリのobbフォルダにダウンロードします。
 * 状態と進み具合は接続している画面にMessengerで通知します。
 */
public abstract class DownloaderService extends Service {
	// ダウンロードの状態
	public static final int STATE_IDLE = 1;
	/**
	 * Sent to the screen in arg1 and mapped to text by ExpansionFileUtils.getStatusString, which
	 * shows state_unknown for any value it has no case for.
	 */
	public static final int STATE_FETCHING_URL = 2;
	public static final int STATE_CONNECTING = 3;
	public static final int STATE_DOWNLOADING = 4;
	public static final int STATE_COMPLETED = 5;
	public static final int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
	public static final int STATE_PAUSED_BY_REQUEST = 7;
	public static final int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 8;
	public static final int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
	public static final int STATE_PAUSED_WIFI_DISABLED = 10;
	public static final int STATE_PAUSED_NEED_WIFI = 11;
	public static final int STATE_PAUSED_ROAMING = 12;
	public static final int STATE_PAUSED_NETWORK_SETUP_FAILURE = 13;
	public static final int STATE_PAUSED_SDCARD_UNAVAILABLE = 14;
	public static final int STATE_FAILED_UNLICENSED = 15;
	public static final int STATE_FAILED_FETCHING_URL = 16;
	public static final int STATE_FAILED_SDCARD_FULL = 17;
	public static final int STATE_FAILED_CANCELED = 18;
	public static final int STATE_FAILED = 19;

	private static final String EXTRA_NOTIFICATION_INTENT = "notificationIntent";
	private static final String NOTIFICATION_CHANNEL = "download";
	private static final int NOTIFICATION_ID = 1;
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Progress messages are at least this far apart, except that a report whose done has reached
	 * total always goes out.
	 */
	private static final long PROGRESS_INTERVAL_MS = 100;

	/** ライセンスの応答が示したファイルです */
	private static final class ExpansionFile {
		final String name;
		final String url;
		final long size;

		ExpansionFile(String name, String url, long size) {
			this.name = name;
			this.url = url;
			this.size = size;
		}
	}

	/** 最後のライセンスありの応答が示したファイルです。揃っているかの確認に使います */
	private static final List<ExpansionFile> licensedFiles = new ArrayList<ExpansionFile>();

	/**
	 * Monitor for pausedByRequest and cellularApproved; the worker waits on it, and the message
	 * handler calls notifyAll after changing either flag.
	 */
	private final Object lock = new Object();
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			onClientMessage(message);
		}
	});

	private Messenger client;
	private PendingIntent notificationIntent;
	private LicenseChecker licenseChecker;
	/**
	 * Non-null while a download thread exists. It is volatile because finish may clear it off the
	 * main thread while onStartCommand reads it on the main thread.
	 */
	private volatile Thread worker;
	private int state = STATE_IDLE;
	private DownloadProgressInfo progress;
	private long lastProgressTime;
	private boolean pausedByRequest;
	private boolean cellularApproved;

	/** このアプリの公開鍵(Base64)です */
	protected abstract String getPublicKey();

	/**
	 * ライセンスの応答が示したファイルがすべて揃っていれば0を返します。そうでなければサービスを起動して
	 * 0以外を返します。notificationClient はダウンロード中の通知から画面に戻るためのものです。
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		// マニフェストに宣言されていないサービスはここで例外になる
		context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);
		// An empty list, as before any license answer in this process, counts as not present, so
		// the service is started; files of the wrong size are not deleted here.
		synchronized (licensedFiles) {
			boolean present = !licensedFiles.isEmpty();
			for (ExpansionFile file : licensedFiles) {
				present &= ExpansionFileUtils.checkExpansionFile(context, file.name, file.size, false);
			}
			if (present) {
				return 0;
			}
		}
		context.startService(new Intent(context, serviceClass)
				.putExtra(EXTRA_NOTIFICATION_INTENT, notificationClient));
		return 1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(EXTRA_NOTIFICATION_INTENT)) {
			notificationIntent = intent.getParcelableExtra(EXTRA_NOTIFICATION_INTENT);
		}
		if (worker != null) {
			return START_NOT_STICKY;
		}
		if (licenseChecker != null) {
			licenseChecker.destroy();
		}
		// ファイルの場所はライセンスサーバーの応答にある
		setState(STATE_FETCHING_URL);
		// The checker feeds the server answer into this policy, and onAllow then reads the file
		// list from the policy's extras.
		final LicensePolicy policy = new LicensePolicy();
		licenseChecker = new LicenseChecker(this, policy, getPublicKey());
		licenseChecker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void onAllow() {
				startDownload(policy.getExtras());
			}

			@Override
			public void onLicenseError(int errorCode) {
				finish(STATE_FAILED_UNLICENSED);
			}

			@Override
			public void onApplicationError() {
				finish(STATE_FAILED_UNLICENSED);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (licenseChecker != null) {
			licenseChecker.destroy();
		}
		super.onDestroy();
	}

	/**
	 * ライセンスありの応答の追加情報(FILE_URLn, FILE_NAMEn, FILE_SIZEn、nは1から)にあるファイルを
	 * ダウンロードします。
	 */
	private void startDownload(Map<String, String> answer) {
		final List<ExpansionFile> files = new ArrayList<ExpansionFile>();
		// Keys count up from 1 and stop at the first missing FILE_URLn, so with FILE_URL1 and
		// FILE_URL3 only file 1 is taken. A missing or non-numeric FILE_SIZEn throws
		// NumberFormatException.
		for (int i = 1; answer.containsKey("FILE_URL" + i); i++) {
			files.add(new ExpansionFile(answer.get("FILE_NAME" + i), answer.get("FILE_URL" + i),
					Long.parseLong(answer.get("FILE_SIZE" + i))));
		}
		if (files.isEmpty()) {
			finish(STATE_FAILED_FETCHING_URL);
			return;
		}
		synchronized (licensedFiles) {
			licensedFiles.clear();
			licensedFiles.addAll(files);
		}
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				download(files);
			}
		});
		worker.start();
	}

	private void download(List<ExpansionFile> files) {
		if (getObbDir() == null) {
			finish(STATE_PAUSED_SDCARD_UNAVAILABLE);
			return;
		}
		List<ExpansionFile> missing = new ArrayList<ExpansionFile>();
		long total = 0;
		for (ExpansionFile file : files) {
			// Leftovers of the wrong size are deleted here. total counts only the missing files,
			// so progress runs from 0 to the bytes still needed, and with nothing missing the
			// service goes straight to COMPLETED.
			if (!ExpansionFileUtils.checkExpansionFile(this, file.name, file.size, true)) {
				missing.add(file);
				total += file.size;
			}
		}
		long done = 0;
		long started = SystemClock.uptimeMillis();
		try {
			for (ExpansionFile file : missing) {
				done = fetch(file, done, total, started);
			}
			finish(STATE_COMPLETED);
		} catch (IOException e) {
			finish(STATE_FAILED);
		} catch (InterruptedException e) {
			// サービスの終了
		}
	}

	/**
	 * 一つのファイルを一時ファイルにダウンロードし、揃ったら本来の名前にします。途中で止められた場合は、
	 * 再開できるまで待ってから最初から取り直します。
	 *
	 * @return それまでにダウンロードした全バイト数
	 */
	private long fetch(ExpansionFile file, long doneBefore, long total, long started)
			throws IOException, InterruptedException {
		// Data goes to a .tmp name first, so a partial file never sits under the final name that
		// checkExpansionFile looks for.
		File temp = new File(getObbDir(), file.name + ".tmp");
		while (true) {
			// Each attempt first waits until downloading is allowed, and FileOutputStream
			// truncates the temp file, so a resumed file is fetched again from byte 0.
			awaitDownloadAllowed();
			setState(STATE_CONNECTING);
			long written = 0;
			boolean stopped = false;
			HttpURLConnection connection = (HttpURLConnection) new URL(file.url).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				// The check after each chunk ends this attempt when paused, offline or on
				// unapproved mobile data; the outer loop then waits and retries.
				while (!stopped && (read = in.read(buffer)) >= 0) {
					out.write(buffer, 0, read);
					written += read;
					synchronized (lock) {
						stopped = waitingState() != 0;
					}
					if (!stopped) {
						setState(STATE_DOWNLOADING);
						reportProgress(doneBefore + written, total, started);
					}
				}
			} finally {
				connection.disconnect();
			}
			if (!stopped) {
				// A clean end of stream with a byte count other than the licensed size, or a
				// failed rename, is treated as an I/O error.
				if (written != file.size || !temp.renameTo(new File(getObbDir(), file.name))) {
					throw new IOException("download of " + file.name + " is incomplete");
				}
				return doneBefore + written;
			}
		}
	}

	/** 一時停止、ネットワークなし、モバイル回線の許可待ちの間は、その状態を通知して待ちます */
	private void awaitDownloadAllowed() throws InterruptedException {
		synchronized (lock) {
			int waiting;
			while ((waiting = waitingState()) != 0) {
				setState(waiting);
				// 再開や許可で起こされる。ネットワークの変化は時々見直す
				lock.wait(1000);
			}
		}
	}

	/** 待つべき状態、待たなくてよい場合は0を返します。lockを持って呼びます */
	private int waitingState() {
		// The order sets priority: a user pause is reported even when offline, and the mobile-data
		// check runs only once connected.
		if (pausedByRequest) {
			return STATE_PAUSED_BY_REQUEST;
		}
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return STATE_PAUSED_NETWORK_UNAVAILABLE;
		}
		if (network.getType() == ConnectivityManager.TYPE_MOBILE && !cellularApproved) {
			return STATE_PAUSED_NEED_CELLULAR_PERMISSION;
		}
		return 0;
	}

	private void onClientMessage(Message message) {
		switch (message.what) {
		case DownloaderServiceMarshaller.MSG_CONNECT:
			// replyTo carries the screen's Messenger, and the state and last progress go out at
			// once so a reconnecting screen catches up.
			client = message.replyTo;
			sendToClient(true);
			break;
		case DownloaderServiceMarshaller.MSG_PAUSE:
			synchronized (lock) {
				pausedByRequest = true;
			}
			setState(STATE_PAUSED_BY_REQUEST);
			break;
		case DownloaderServiceMarshaller.MSG_RESUME:
			synchronized (lock) {
				pausedByRequest = false;
				lock.notifyAll();
			}
			break;
		case DownloaderServiceMarshaller.MSG_SET_CELLULAR_APPROVAL:
			synchronized (lock) {
				cellularApproved = message.arg1 == 1;
				lock.notifyAll();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * May run on the worker thread or on the license callback's thread; the licensing binding is
	 * released in onDestroy, not here.
	 */
	private void finish(int finalState) {
		setState(finalState);
		worker = null;
		stopSelf();
	}

	private synchronized void setState(int newState) {
		// Repeats are dropped, so the setState(STATE_DOWNLOADING) call after every chunk neither
		// sends a message nor rebuilds the notification each time.
		if (state != newState) {
			state = newState;
			sendToClient(false);
			showNotification();
		}
	}

	private synchronized void reportProgress(long done, long total, long started) {
		long now = SystemClock.uptimeMillis();
		if (done < total && now - lastProgressTime < PROGRESS_INTERVAL_MS) {
			return;
		}
		lastProgressTime = now;
		// Example: 5,000,000 of 10,000,000 bytes after 10,000 ms gives 500 bytes/ms and 5,000,000
		// / 500 = 10,000 ms left. max(1, ...) avoids a zero divisor, and the 0.001 floor keeps the
		// estimate finite at zero speed.
		float speed = done / (float) Math.max(1, now - started);
		progress = new DownloadProgressInfo(total, done, (long) ((total - done) / Math.max(speed, 0.001f)), speed);
		try {
			if (client != null) {
				DownloaderClientMarshaller.sendProgress(client, progress);
			}
		} catch (RemoteException e) {
			client = null;
		}
	}

	/** 接続している画面に状態を送ります。withProgress なら最後の進み具合も送ります */
	private synchronized void sendToClient(boolean withProgress) {
		try {
			if (client != null) {
				DownloaderClientMarshaller.sendState(client, state);
				if (withProgress && progress != null) {
					DownloaderClientMarshaller.sendProgress(client, progress);
				}
			}
		} catch (RemoteException e) {
			// 画面が終了している
			client = null;
		}
	}

	private void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(ExpansionFileUtils.getStatusString(state)))
				.setContentIntent(notificationIntent)
				.setOngoing(state == STATE_DOWNLOADING);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
