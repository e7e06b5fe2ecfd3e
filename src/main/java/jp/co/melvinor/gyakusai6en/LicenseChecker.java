/*
 * Binds to the Play licensing service, sends a check with a fresh random nonce and receives the
 * answer through a ResultListener binder. handleResponse verifies the signature and checks that
 * the signed fields match this request's code, nonce and package. It then reduces the code to a
 * LicensePolicy reason, lets the policy decide and calls one callback method. checkAccess, destroy
 * and the connection and answer handlers are synchronized on this object, which guards callback,
 * service and nonce.
 */
package jp.co.melvinor.gyakusai6en;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Google Play のライセンスサービスに接続してライセンスを確認し、その結果をコールバックに渡します。
 * 応答は公開鍵で署名を検証できた場合にだけ信用します。
 */
public class LicenseChecker implements ServiceConnection {
	private static final String SERVICE_ACTION = "com.android.vending.licensing.ILicensingService";
	private static final String SERVICE_PACKAGE = "com.android.vending";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	// ライセンスサーバーの応答コード
	private static final int LICENSED = 0x0;
	private static final int NOT_LICENSED = 0x1;
	private static final int LICENSED_OLD_KEY = 0x2;
	private static final int ERROR_NOT_MARKET_MANAGED = 0x3;
	private static final int ERROR_SERVER_FAILURE = 0x4;
	private static final int ERROR_OVER_QUOTA = 0x5;
	private static final int ERROR_CONTACTING_SERVER = 0x101;
	private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
	private static final int ERROR_NON_MATCHING_UID = 0x103;

	private final Context context;
	private final LicensePolicy policy;
	/** 鍵として読めなかった場合はnullで、その場合はどの応答も検証できません */
	private final PublicKey publicKey;
	private final SecureRandom random = new SecureRandom();

	private LicenseCheckerCallback callback;
	private ILicensingService service;
	private boolean bound;
	/**
	 * Nonce of the latest check; verify rejects a signed answer carrying any other value, so an
	 * answer to an earlier check is refused.
	 */
	private int nonce;

	public LicenseChecker(Context context, LicensePolicy policy, String base64PublicKey) {
		this.context = context;
		this.policy = policy;
		this.publicKey = decodePublicKey(base64PublicKey);
	}

	private static PublicKey decodePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			// Expects Base64 of an X.509-encoded RSA key; bad Base64 or bad key data yields null
			// instead of an exception.
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * ライセンスサービスに確認を依頼します。結果はcallbackに届きます。
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		this.callback = callback;
		// A live binding is reused. While a bind is still pending, only the callback is replaced
		// and onServiceConnected sends the check.
		if (service != null) {
			sendCheck();
		} else if (!bound) {
			try {
				bound = context.bindService(new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE), this,
						Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				bound = false;
			}
			if (!bound) {
				callback.onLicenseError(LicensePolicy.RETRY);
			}
		}
	}

	/** サービスとの接続を切ります */
	public synchronized void destroy() {
		if (bound) {
			context.unbindService(this);
			bound = false;
		}
		service = null;
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		service = ILicensingService.ILicensingServiceStub.asInterface(binder);
		if (service == null) {
			callback.onLicenseError(LicensePolicy.RETRY);
		} else {
			sendCheck();
		}
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	private void sendCheck() {
		// Stored before sending so that verify can compare it with the nonce in the signed answer.
		nonce = random.nextInt();
		try {
			service.checkLicense(nonce, context.getPackageName(), new ResultListener());
		} catch (RemoteException e) {
			callback.onLicenseError(LicensePolicy.RETRY);
		}
	}

	/**
	 * Runs on the thread that delivers the listener's binder call, so the callbacks start there
	 * rather than on the main thread.
	 */
	private synchronized void handleResponse(int responseCode, String signedData, String signature) {
		int reason;
		Map<String, String> extras = null;
		// Only the three license codes carry a signed answer; the error codes are mapped without
		// verification.
		switch (responseCode) {
		case LICENSED:
		case LICENSED_OLD_KEY:
		case NOT_LICENSED:
			// 検証できない応答はライセンスなしとして扱う
			extras = verify(responseCode, signedData, signature);
			// LICENSED and LICENSED_OLD_KEY count only with verified extras. NOT_LICENSED stays
			// not licensed even when verified, though its extras still reach the policy.
			reason = (extras != null && responseCode != NOT_LICENSED) ? LicensePolicy.LICENSED
					: LicensePolicy.NOT_LICENSED;
			break;
		case ERROR_INVALID_PACKAGE_NAME:
		case ERROR_NON_MATCHING_UID:
		case ERROR_NOT_MARKET_MANAGED:
			// Application errors bypass the policy and use their own callback.
			callback.onApplicationError();
			return;
		case ERROR_CONTACTING_SERVER:
		case ERROR_SERVER_FAILURE:
		case ERROR_OVER_QUOTA:
		default:
			reason = LicensePolicy.RETRY;
			break;
		}
		// The decision is the policy's allowAccess, not the reason itself; a denial passes the
		// reason on to onLicenseError.
		policy.processServerResponse(reason, extras);
		if (policy.allowAccess()) {
			callback.onAllow();
		} else {
			callback.onLicenseError(reason);
		}
	}

	/**
	 * 署名を検証し、応答がこの要求(コード、nonce、パッケージ名)に対するものなら追加情報を返します。
	 * 検証できない場合はnullです。
	 * 署名される応答: "コード|nonce|パッケージ名|バージョンコード|ユーザーID|時刻[:追加情報]"
	 */
	private Map<String, String> verify(int responseCode, String signedData, String signature) {
		if (publicKey == null || signedData == null || signature == null) {
			return null;
		}
		try {
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(publicKey);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return null;
			}
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return null;
		}

		// Only the text before the first ':' is split into fields; everything after it is the
		// extras string.
		int extrasStart = signedData.indexOf(':');
		String mainData = extrasStart < 0 ? signedData : signedData.substring(0, extrasStart);
		String[] fields = mainData.split(Pattern.quote("|"));
		// The first three fields must match this request, while the version code, user ID and time
		// only need to exist.
		if (fields.length < 6 || !fields[0].equals(String.valueOf(responseCode))
				|| !fields[1].equals(String.valueOf(nonce)) || !fields[2].equals(context.getPackageName())) {
			return null;
		}

		Map<String, String> extras = new HashMap<String, String>();
		if (extrasStart >= 0) {
			try {
				// Example: 'FILE_SIZE1=42&FILE_NAME1=a%20b' maps FILE_SIZE1 to 42 and FILE_NAME1
				// to 'a b'. Pairs without '=' or with an empty key are skipped.
				for (String pair : signedData.substring(extrasStart + 1).split("&")) {
					int separator = pair.indexOf('=');
					if (separator > 0) {
						extras.put(URLDecoder.decode(pair.substring(0, separator), "UTF-8"),
								URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
					}
				}
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		return extras;
	}

	/**
	 * A new listener is created for each check, and it forwards the answer to the enclosing
	 * checker's handleResponse.
	 */
	private final class ResultListener extends ILicenseResultListener.ILicenseResultListenerStub {
		@Override
		public void verifyLicense(int responseCode, String signedData, String signature) {
			handleResponse(responseCode, signedData, signature);
		}
	}
}
