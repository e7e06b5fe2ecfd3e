package jp.co.melvinor.gyakusai6en;

/**
 * ライセンスチェックの結果を受け取るコールバックです。
 */
public interface LicenseCheckerCallback {
	/** ライセンスが確認できた場合 */
	void onAllow();

	/**
	 * ライセンスが確認できなかった場合。LicensePolicy.NOT_LICENSED はライセンスなし、
	 * LicensePolicy.RETRY はサーバーに届かなかったことを示します。
	 */
	void onLicenseError(int errorCode);

	/** アプリ自体(パッケージ名など)がライセンスサーバーに受け付けられなかった場合 */
	void onApplicationError();
}
