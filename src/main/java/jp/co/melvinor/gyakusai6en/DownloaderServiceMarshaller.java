/*
 * Turns DownloaderClient calls into Messages for the service's Messenger, which the service's
 * onClientMessage handles by code.
 */
package jp.co.melvinor.gyakusai6en;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * 画面からダウンロードサービスへの要求をMessageにして送ります。
 */
public class DownloaderServiceMarshaller {
	/**
	 * Must match the cases in DownloaderService.onClientMessage, which ignores any other code.
	 */
	static final int MSG_CONNECT = 1;
	static final int MSG_PAUSE = 2;
	static final int MSG_RESUME = 3;
	static final int MSG_SET_CELLULAR_APPROVAL = 4;

	public static class MessengerDownloaderClient implements DownloaderClient {
		private final Messenger service;

		public MessengerDownloaderClient(Messenger service) {
			this.service = service;
		}

		@Override
		public void connect(Messenger client) {
			send(MSG_CONNECT, 0, client);
		}

		@Override
		public void pause() {
			send(MSG_PAUSE, 0, null);
		}

		@Override
		public void resume() {
			send(MSG_RESUME, 0, null);
		}

		@Override
		public void setCellularApproval(int approval) {
			send(MSG_SET_CELLULAR_APPROVAL, approval, null);
		}

		private void send(int what, int arg, Messenger replyTo) {
			Message message = Message.obtain(null, what, arg, 0);
			// Only connect sets replyTo, which the service keeps as the target for its
			// notifications; a send to a dead service is logged and dropped.
			message.replyTo = replyTo;
			try {
				service.send(message);
			} catch (RemoteException e) {
				// サービスが終了している
				e.printStackTrace();
			}
		}
	}
}
