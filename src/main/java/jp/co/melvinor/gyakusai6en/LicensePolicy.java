/*
 * Keeps the last verified licence answer and its extras, and reads access and extras back from
 * them. A policy that has had no answer yet holds RETRY, so it refuses access.
 */
package jp.co.melvinor.gyakusai6en;

import java.util.Collections;
import java.util.Map;

/**
 * ライセンスサーバーの最後の応答を保持し、利用を許可するかを判断します。
 */
public class LicensePolicy {
	/** ライセンスあり */
	public static final int LICENSED = 0x0100;
	/** ライセンスなし */
	public static final int NOT_LICENSED = 0x0231;
	/** サーバーに確認できなかったので再試行が必要 */
	public static final int RETRY = 0x0123;

	private int lastResponse = RETRY;
	private Map<String, String> lastExtras = Collections.emptyMap();

	/**
	 * 検証済みの応答を記録します。extras は署名された応答に付いていた追加情報です。
	 */
	public void processServerResponse(int response, Map<String, String> extras) {
		lastResponse = response;
		// A null map is stored as an empty one, so getExtras never returns null.
		lastExtras = extras != null ? extras : Collections.<String, String>emptyMap();
	}

	public boolean allowAccess() {
		return lastResponse == LICENSED;
	}

	/** 最後の応答の追加情報(拡張ファイルの場所など)です */
	public Map<String, String> getExtras() {
		return lastExtras;
	}
}
