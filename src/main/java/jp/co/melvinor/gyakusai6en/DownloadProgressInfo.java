/*
 * Plain holder for one progress report: the service fills it, the marshaller flattens it into a
 * Bundle, and the screen side rebuilds it from those four values.
 */
package jp.co.melvinor.gyakusai6en;

/**
 * ダウンロード全体の進み具合です。
 */
public class DownloadProgressInfo {
	/** ダウンロードする全バイト数 */
	public long overallTotal;
	/** ダウンロード済みのバイト数 */
	public long overallProgress;
	/** 残り時間の見込み(ミリ秒) */
	public long timeRemaining;
	/** 平均速度(バイト/ミリ秒) */
	public float currentSpeed;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
		this.overallTotal = overallTotal;
		this.overallProgress = overallProgress;
		this.timeRemaining = timeRemaining;
		this.currentSpeed = currentSpeed;
	}
}
