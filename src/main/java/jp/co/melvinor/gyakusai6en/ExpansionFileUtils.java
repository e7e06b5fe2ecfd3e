/*
 * Helpers shared by the downloader and its screens: they build the standard obb file name, check a
 * downloaded file against its expected size, format progress numbers and map download states to
 * string resources.
 */
package jp.co.melvinor.gyakusai6en;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 拡張ファイル(obb)の名前と確認、ダウンロード表示用の書式をまとめたクラスです。
 */
public class ExpansionFileUtils {

	/**
	 * Google Play の命名規則によるファイル名です。例: main.5.jp.co.melvinor.gyakusai6en.obb
	 */
	public static String getExpansionFileName(Context context, boolean isMain, int version) {
		return (isMain ? "main." : "patch.") + version + "." + context.getPackageName() + ".obb";
	}

	/**
	 * アプリのobbフォルダにそのファイルがちょうどそのサイズで存在するかを返します。
	 * サイズが違う場合、deleteOnMismatch がtrueならそのファイルを削除します。
	 */
	public static boolean checkExpansionFile(Context context, String fileName, long fileSize,
			boolean deleteOnMismatch) {
		// Presence is judged by exact length only and contents are not read, so any file of the
		// right size passes.
		File file = new File(context.getObbDir(), fileName);
		if (!file.exists()) {
			return false;
		}
		if (file.length() == fileSize) {
			return true;
		}
		// Only a file of the wrong size can be deleted; a missing file returns false without
		// anything being touched.
		if (deleteOnMismatch) {
			file.delete();
		}
		return false;
	}

	/** バイト/ミリ秒の速度をキロバイト/秒で表します */
	public static String formatSpeed(float bytesPerMillisecond) {
		// Example: 512 bytes/ms is 512 * 1000 / 1024 = 500.00, and the English locale keeps the
		// decimal point a dot.
		return String.format(Locale.ENGLISH, "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/** ミリ秒を 時:分:秒 で表します */
	public static String formatTime(long milliseconds) {
		long seconds = milliseconds / 1000;
		// Hours are not wrapped: 3,725,000 ms is 3725 s, giving 1:02:05, and 90,000,000 ms gives
		// 25:00:00.
		return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** 進んだ量と全体をメガバイトで表します。例: 1.50MB / 3.00MB */
	public static String formatFraction(long progress, long total) {
		// Divides by 1,048,576 as a float, so 524,288 of 2,097,152 bytes prints as 0.50MB /
		// 2.00MB.
		float megabytes = 1024 * 1024;
		return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", progress / megabytes, total / megabytes);
	}

	/**
	 * ダウンロードの状態を表す文字列のリソースIDです。
	 */
	public static int getStatusString(int state) {
		// Some states share one string: the two Wi-Fi-disabled states share one, and the
		// need-cellular-permission and need-Wi-Fi states share another.
		switch (state) {
		case DownloaderService.STATE_IDLE:
			return R.string.state_idle;
		case DownloaderService.STATE_FETCHING_URL:
			return R.string.state_fetching_url;
		case DownloaderService.STATE_CONNECTING:
			return R.string.state_connecting;
		case DownloaderService.STATE_DOWNLOADING:
			return R.string.state_downloading;
		case DownloaderService.STATE_COMPLETED:
			return R.string.state_completed;
		case DownloaderService.STATE_PAUSED_NETWORK_UNAVAILABLE:
			return R.string.state_paused_network_unavailable;
		case DownloaderService.STATE_PAUSED_BY_REQUEST:
			return R.string.state_paused_by_request;
		case DownloaderService.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case DownloaderService.STATE_PAUSED_WIFI_DISABLED:
			return R.string.state_paused_wifi_disabled;
		case DownloaderService.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		case DownloaderService.STATE_PAUSED_NEED_WIFI:
			return R.string.state_paused_wifi_unavailable;
		case DownloaderService.STATE_PAUSED_ROAMING:
			return R.string.state_paused_roaming;
		case DownloaderService.STATE_PAUSED_NETWORK_SETUP_FAILURE:
			return R.string.state_paused_network_setup_failure;
		case DownloaderService.STATE_PAUSED_SDCARD_UNAVAILABLE:
			return R.string.state_paused_sdcard_unavailable;
		case DownloaderService.STATE_FAILED_UNLICENSED:
			return R.string.state_failed_unlicensed;
		case DownloaderService.STATE_FAILED_FETCHING_URL:
			return R.string.state_failed_fetching_url;
		case DownloaderService.STATE_FAILED_SDCARD_FULL:
			return R.string.state_failed_sdcard_full;
		case DownloaderService.STATE_FAILED_CANCELED:
			return R.string.state_failed_cancelled;
		case DownloaderService.STATE_FAILED:
			return R.string.state_failed;
		default:
			return R.string.state_unknown;
		}
	}
}
