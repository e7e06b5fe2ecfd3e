/*
 * The device's part of a run of the program, with Robolectric as the Android host: the home
 * screen's launcher starting LaunchCheckActivity, Google Play's licensing service (its refusing
 * stand-in), and a user answering the storage prompt. It prints what the screen shows.
 * Start: mvn test -Dtest=Launcher
 */
package jp.co.melvinor.gyakusai6en;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.licensing.LicensingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		LicensingServiceStandIn.install();
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, LaunchCheckActivity.class.getName());

		System.out.println("== launched from the home screen");
		ActivityController<LaunchCheckActivity> launch = Robolectric.buildActivity(LaunchCheckActivity.class, launcherIntent).setup();
		ShadowActivity.PermissionsRequest request = shadowOf(launch.get()).getLastRequestedPermission();
		System.out.println("system prompt: allow " + String.join(", ", request.requestedPermissions) + "?");
		shadowOf(launch.get()).getNextStartedActivity(); // the prompt itself

		System.out.println("== the user denies");
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		launch.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog rationale = showScreen();

		System.out.println("== the user taps \"" + rationale.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "\"");
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(launch.get()).getNextStartedActivity();
		System.out.println("opened: " + opened.getAction() + " " + opened.getData());

		System.out.println("== the user allows storage there and starts the game again");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch.pause().stop().destroy();
		launch = Robolectric.buildActivity(LaunchCheckActivity.class, launcherIntent).setup();
		AlertDialog unlicensed = showScreen();

		System.out.println("== the user taps \"" + unlicensed.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "\"");
		unlicensed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		showScreen();
		launch.pause().stop().destroy();
	}

	/** Prints the dialog in front, with its title and message */
	private static AlertDialog showScreen() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: title=\"" + shadowOf(dialog).getTitle() + "\" message=\"" + shadowOf(dialog).getMessage() + "\"");
		return dialog;
	}
}
