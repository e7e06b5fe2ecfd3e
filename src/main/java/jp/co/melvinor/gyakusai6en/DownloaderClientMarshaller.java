/*
 * Carries notifications from the service to the screen as Messages. The service calls sendState
 * and sendProgress. On the screen side, DownloaderClientBuilder unpacks them on the main thread
 * into IDownloaderClient callbacks. The builder also binds to the running service and hands the
 * service's Messenger to the client through onServiceConnected.
 */
package jp.co.melvinor.gyakusai6en;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * ダウンロードサービスから画面への通知をMessageでやり取りします。
 */
public class DownloaderClientMarshaller {
	/**
	 * These codes travel toward the screen, while requests toward the service use
	 * DownloaderServiceMarshaller's codes 1 to 4, so the two sets do not overlap.
	 */
	static final int MSG_DOWNLOAD_STATE_CHANGED = 10;
	static final int MSG_DOWNLOAD_PROGRESS = 11;

	/**
	 * sendProgress and the handler share these four Bundle keys, so renaming one on only one side
	 * would make the receiver read zeros.
	 */
	private static final String OVERALL_TOTAL = "overallTotal";
	private static final String OVERALL_PROGRESS = "overallProgress";
	private static final String TIME_REMAINING = "timeRemaining";
	private static final String CURRENT_SPEED = "currentSpeed";

	/** サービスから画面へ状態を送ります */
	static void sendState(Messenger client, int state) throws RemoteException {
		// The state rides in arg1, which the handler passes straight to onDownloadStateChanged.
		client.send(Message.obtain(null, MSG_DOWNLOAD_STATE_CHANGED, state, 0));
	}

	/** サービスから画面へ進み具合を送ります */
	static void sendProgress(Messenger client, DownloadProgressInfo progress) throws RemoteException {
		Bundle data = new Bundle();
		data.putLong(OVERALL_TOTAL, progress.overallTotal);
		data.putLong(OVERALL_PROGRESS, progress.overallProgress);
		data.putLong(TIME_REMAINING, progress.timeRemaining);
		data.putFloat(CURRENT_SPEED, progress.currentSpeed);
		Message message = Message.obtain(null, MSG_DOWNLOAD_PROGRESS);
		message.setData(data);
		client.send(message);
	}

	/**
	 * 画面側の接続です。サービスからの通知をメインスレッドでIDownloaderClientに渡します。
	 */
	public static class DownloaderClientBuilder implements DownloaderClientHelper {
		private final IDownloaderClient client;
		private final Class<?> serviceClass;
		/**
		 * Set from bindService's return value; it prevents binding twice and prevents unbinding a
		 * connection that was never bound.
		 */
		private boolean bound;

		/**
		 * Built on the main looper so that every state and progress callback runs on the main
		 * thread, whichever thread the service sends from.
		 */
		private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case MSG_DOWNLOAD_STATE_CHANGED:
					client.onDownloadStateChanged(message.arg1);
					break;
				case MSG_DOWNLOAD_PROGRESS:
					Bundle data = message.getData();
					client.onDownloadProgress(new DownloadProgressInfo(data.getLong(OVERALL_TOTAL),
							data.getLong(OVERALL_PROGRESS), data.getLong(TIME_REMAINING),
							data.getFloat(CURRENT_SPEED)));
					break;
				default:
					super.handleMessage(message);
				}
			}
		});

		private final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				client.onServiceConnected(new Messenger(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};

		public DownloaderClientBuilder(IDownloaderClient client, Class<?> serviceClass) {
			this.client = client;
			this.serviceClass = serviceClass;
		}

		@Override
		public void connect(Context context) {
			if (!bound) {
				// サービスはstartDownloadServiceIfRequiredが起動するので、ここでは作らない
				bound = context.bindService(new Intent(context, serviceClass), connection, 0);
			}
		}

		@Override
		public void disconnect(Context context) {
			if (bound) {
				context.unbindService(connection);
				bound = false;
			}
		}

		@Override
		public Messenger getMessenger() {
			return messenger;
		}
	}
}
