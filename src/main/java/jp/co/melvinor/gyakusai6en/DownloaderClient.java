/*
 * Requests a screen sends to the download service; the Messenger-based implementation turns each
 * one into a Message.
 */
package jp.co.melvinor.gyakusai6en;

import android.os.Messenger;

/**
 * 画面からダウンロードサービスへの要求です。
 */
public interface DownloaderClient {
	/** 状態と進み具合の通知先を登録します */
	void connect(Messenger client);

	void pause();

	void resume();

	/** 1でモバイル回線でのダウンロードを許可します */
	void setCellularApproval(int approval);
}
