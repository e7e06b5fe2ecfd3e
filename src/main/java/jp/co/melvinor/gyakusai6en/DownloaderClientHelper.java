/*
 * Owns a screen's binding to the download service and the Messenger on which its notifications
 * arrive.
 */
package jp.co.melvinor.gyakusai6en;

import android.content.Context;
import android.os.Messenger;

/**
 * 画面とダウンロードサービスの接続を受け持ちます。
 */
public interface DownloaderClientHelper {
	/** サービスに接続します。接続できるとIDownloaderClient.onServiceConnectedが呼ばれます */
	void connect(Context context);

	void disconnect(Context context);

	/** サービスからの通知を受け取るMessengerです */
	Messenger getMessenger();
}
