/*
 * Concrete download service; its only job is supplying the Base64 public key used to verify
 * license answers.
 */
package jp.co.melvinor.gyakusai6en;

/**
 * このアプリの拡張ファイルをダウンロードするサービスです。
 */
public class APKExpansionDownloaderService extends DownloaderService {
	@Override
	protected String getPublicKey() {
		// LaunchCheckActivityと同じく、公開鍵はこのソースにない
		return "YOUR_BASE64_PUBLIC_KEY";
	}
}
