/*
 * Callbacks a screen implements; DownloaderClientBuilder delivers the connection itself and every
 * state and progress message to them.
 */
package jp.co.melvinor.gyakusai6en;

import android.os.Messenger;

/**
 * ダウンロードサービスからの通知を受け取る画面側のインターフェースです。
 */
public interface IDownloaderClient {
	/** サービスに接続した時に、サービスへ送るためのMessengerを受け取ります */
	void onServiceConnected(Messenger m);

	/** 状態(DownloaderService.STATE_*)が変わった時に呼ばれます */
	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
