/*
 * Stand-in for Google Play's licensing service, a licence server (test classpath only). It answers
 * every check "not licensed" and signs nothing, so no answer it gives can ever be verified: it
 * always refuses. install() makes it the service that binding to Play's licensing service
 * reaches, as on a device with Google Play.
 */
package com.android.vending.licensing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import jp.co.melvinor.gyakusai6en.ILicenseResultListener;
import jp.co.melvinor.gyakusai6en.ILicensingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class LicensingServiceStandIn extends ILicensingService.ILicensingServiceStub {
	private static final String ACTION = "com.android.vending.licensing.ILicensingService";
	private static final String PACKAGE = "com.android.vending";
	private static final int NOT_LICENSED = 0x1;

	public static void install() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION).setPackage(PACKAGE),
				new ComponentName(PACKAGE, LicensingServiceStandIn.class.getName()),
				new LicensingServiceStandIn());
	}

	@Override
	public void checkLicense(long nonce, String packageName, ILicenseResultListener listener)
			throws RemoteException {
		// Version code and user id are always 0 here, unlike the real service.
		String answer = NOT_LICENSED + "|" + nonce + "|" + packageName + "|0|0|" + System.currentTimeMillis();
		listener.verifyLicense(NOT_LICENSED, answer, "");
	}
}
