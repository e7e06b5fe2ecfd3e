/*
 * Robolectric tests of LaunchCheckActivity's launch flow: the storage permission prompt, the
 * licence check, the size check of the expansion files, and the download dashboard bound to
 * APKExpansionDownloaderService. Each test starts with a freshly mounted, empty OBB folder and a
 * loopback HTTP server whose /main path serves FILE_SIZE patterned bytes. The server can hold
 * after the first half until the release latch opens. Tests that need a licence call onAllow on
 * the activity's private callback instead of passing a real check. Downloads start by invoking
 * DownloaderService's private startDownload with a map shaped like a licensed answer.
 */
package jp.co.melvinor.gyakusai6en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static jp.co.melvinor.gyakusai6en.Host.idle;
import static jp.co.melvinor.gyakusai6en.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.android.vending.licensing.LicensingServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchCheckActivityTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * The dashboard shows these 100000 bytes as 0.10MB.
	 */
	private static final int FILE_SIZE = 100000;

	private Application app;
	private HttpServer server;
	/**
	 * setUp fills it with i * 31 cut to a byte, for example i = 9 gives 279, stored as 23, so a
	 * chunk written in the wrong place fails the byte-for-byte comparison.
	 */
	private final byte[] served = new byte[FILE_SIZE];
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Volatile because the server's handler thread reads it after the test thread sets it.
	 */
	private volatile boolean holdHalfway;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.mountStorage();
		for (int i = 0; i < served.length; i++) {
			served[i] = (byte) (i * 31);
		}
		// Port 0 lets the system pick a free port, which startDownloadBehindTheCheck reads back
		// through getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/main", exchange -> {
			// The full length is declared before any body bytes, so the client knows the size even
			// while the second half is held back.
			exchange.sendResponseHeaders(200, served.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(served, 0, served.length / 2);
				// The first half is flushed before any hold, so the client gets bytes and the
				// service can report downloading while the rest waits.
				body.flush();
				if (holdHalfway) {
					// Waits at most ten seconds for the test or tearDown to open the latch.
					release.await(10, TimeUnit.SECONDS);
				}
				body.write(served, served.length / 2, served.length - served.length / 2);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the second half is then skipped and the body is
				// closed short of the declared length.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Opening the latch first lets a held handler finish before the server stops with no
		// delay.
		release.countDown();
		server.stop(0);
	}

	private LaunchCheckActivity launch() {
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, LaunchCheckActivity.class.getName());
		// setup() brings the activity to resumed, and idle() then runs what it posted to the main
		// looper.
		LaunchCheckActivity activity = Robolectric.buildActivity(LaunchCheckActivity.class, launcherIntent).setup().get();
		idle();
		return activity;
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void assertDialog(AlertDialog dialog, int title, int message) {
		assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The tests that need a licence begin behind the check: they hand the activity its allow. */
	private static void allow(LaunchCheckActivity activity) {
		((LicenseCheckerCallback) Host.field(activity, "licenseCheckerCallback")).onAllow();
		idle();
	}

	private static String text(LaunchCheckActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Behind the check with no files: the download dialog, then the dashboard bound to the service. */
	private APKExpansionDownloaderService openDashboard(LaunchCheckActivity activity) throws Exception {
		APKExpansionDownloaderService service = Robolectric.buildService(APKExpansionDownloaderService.class).create().get();
		Intent bind = new Intent(app, APKExpansionDownloaderService.class);
		// The bind to this intent is answered with this service's binder, so the dashboard talks
		// to the instance the test holds.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		// With no files in the OBB folder the allow leads to the download dialog, and pressing its
		// positive button opens the dashboard.
		allow(activity);
		assertDialog(latestDialog(), R.string.confirm_dialog_title, R.string.obb_download_dialog_body);
		press(latestDialog());
		return service;
	}

	/** What a licensed answer would name: the main file on the loopback server. */
	private void startDownloadBehindTheCheck(APKExpansionDownloaderService service) throws Exception {
		Map<String, String> answer = new HashMap<String, String>();
		// Keys take an index, here 1. The name is the main file for version 5, the version
		// MTFPActivity opens.
		answer.put("FILE_URL1", "http://127.0.0.1:" + server.getAddress().getPort() + "/main");
		answer.put("FILE_NAME1", ExpansionFileUtils.getExpansionFileName(app, true, 5));
		answer.put("FILE_SIZE1", String.valueOf(FILE_SIZE));
		// getDeclaredMethod sees only DownloaderService's own methods, so the private method is
		// looked up on that class and made accessible.
		Method startDownload = DownloaderService.class.getDeclaredMethod("startDownload", Map.class);
		startDownload.setAccessible(true);
		startDownload.invoke(service, answer);
	}

	@Test
	public void launcherLeadsThroughStoragePromptToUnlicensedDialog() {
		// With LicensingServiceStandIn installed, the licence check later in this test ends in the
		// unlicensed dialog.
		LicensingServiceStandIn.install();
		LaunchCheckActivity activity = launch();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);

		// a first denial shows why, with a way to the app's settings
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog rationale = latestDialog();
		assertEquals(app.getString(R.string.permission_request_body), shadowOf(rationale).getMessage().toString());
		// Clearing the queue first makes the next started activity the one the dialog's button
		// opened.
		shadowOf(activity).clearNextStartedActivities();
		press(rationale);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		// a grant leads to the licence check, which the licensing service refuses, and again on retry
		shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		AlertDialog unlicensed = latestDialog();
		assertDialog(unlicensed, R.string.unlicensed_dialog_title, R.string.unlicensed_dialog_body);
		// Pressing retry runs the check again, which shows a new dialog object with the same title
		// and body.
		press(unlicensed);
		assertNotSame(unlicensed, latestDialog());
		assertDialog(latestDialog(), R.string.unlicensed_dialog_title, R.string.unlicensed_dialog_body);
	}

	@Test
	public void licensingServiceThatCannotBeBoundShowsNetworkError() {
		// The licensing action cannot be bound, and the activity shows the network error dialog
		// for that.
		shadowOf(app).declareActionUnbindable("com.android.vending.licensing.ILicensingService");
		shadowOf(app).grantPermissions(STORAGE);
		launch();
		assertDialog(latestDialog(), R.string.network_error_dialog_title, R.string.network_error_dialog_body);
	}

	@Test
	public void behindTheCheckFilesOfTheRightSizesStartTheGameAndAWrongOneTheDownload() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		LaunchCheckActivity activity = launch();
		File main = new File(app.getObbDir(), ExpansionFileUtils.getExpansionFileName(app, true, 5));
		File patch = new File(app.getObbDir(), ExpansionFileUtils.getExpansionFileName(app, false, 5));
		try (RandomAccessFile file = new RandomAccessFile(main, "rw")) {
			// Only the lengths matter: setLength gives the files these sizes without writing
			// content.
			file.setLength(874600824L);
		}
		try (RandomAccessFile file = new RandomAccessFile(patch, "rw")) {
			// The patch is one byte short, and that alone brings up the download dialog instead of
			// starting the game.
			file.setLength(340491327L - 1);
		}
		allow(activity);
		assertDialog(latestDialog(), R.string.confirm_dialog_title, R.string.obb_download_dialog_body);

		try (RandomAccessFile file = new RandomAccessFile(patch, "rw")) {
			file.setLength(340491327L);
		}
		// A second allow repeats the size check, which now passes and starts BootActivity.
		allow(activity);
		assertEquals(new ComponentName(app, BootActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void downloadFillsTheObbFolderAndTheDashboardThenStartsTheGame() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		LaunchCheckActivity activity = launch();
		APKExpansionDownloaderService service = openDashboard(activity);
		startDownloadBehindTheCheck(service);

		// on a cellular network the download waits for the user's approval
		waitFor(() -> activity.findViewById(R.id.approveCellular).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
		activity.findViewById(R.id.resumeOverCellular).performClick();

		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(new ComponentName(app, BootActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
		File main = new File(app.getObbDir(), ExpansionFileUtils.getExpansionFileName(app, true, 5));
		assertArrayEquals(served, Files.readAllBytes(main.toPath()));
		assertEquals("100%", text(activity, R.id.progressAsPercentage));
		// FILE_SIZE of 100000 bytes shows as 0.10MB on both sides of the fraction.
		assertEquals("0.10MB / 0.10MB", text(activity, R.id.progressAsFraction));
		assertEquals(app.getString(R.string.state_completed), text(activity, R.id.statusText));
	}

	@Test
	public void pauseAndResumeFromTheDashboardButton() throws Exception {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// A connected Wi-Fi network, so this download needs no cellular approval.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The server holds after the first half, which keeps the download in the downloading state
		// long enough to pause it.
		holdHalfway = true;
		shadowOf(app).grantPermissions(STORAGE);
		LaunchCheckActivity activity = launch();
		APKExpansionDownloaderService service = openDashboard(activity);
		startDownloadBehindTheCheck(service);
		waitFor(() -> text(activity, R.id.statusText).equals(app.getString(R.string.state_downloading)));
		TextView pause = activity.findViewById(R.id.pauseButton);
		assertEquals(app.getString(R.string.text_button_pause), pause.getText().toString());

		pause.performClick();
		// The pause happens while the server still holds back the second half.
		waitFor(() -> text(activity, R.id.statusText).equals(app.getString(R.string.state_paused_by_request)));
		assertEquals(app.getString(R.string.text_button_resume), pause.getText().toString());

		pause.performClick();
		assertEquals(app.getString(R.string.text_button_pause), pause.getText().toString());
		// The server is released only after the resume, so the download finishes with all
		// FILE_SIZE bytes on disk.
		release.countDown();
		waitFor(() -> text(activity, R.id.statusText).equals(app.getString(R.string.state_completed)));
		assertEquals(FILE_SIZE, new File(app.getObbDir(), ExpansionFileUtils.getExpansionFileName(app, true, 5)).length());
	}

	@Test
	public void serviceWithoutLocationsEndsUnlicensedOnTheDashboard() throws Exception {
		LicensingServiceStandIn.install();
		shadowOf(app).grantPermissions(STORAGE);
		LaunchCheckActivity activity = launch();
		APKExpansionDownloaderService service = openDashboard(activity);
		// A start command without a download map: the service makes its own check, and the
		// dashboard ends in the unlicensed failure state with the dashboard view hidden.
		service.onStartCommand(new Intent(app, APKExpansionDownloaderService.class), 0, 1);
		waitFor(() -> text(activity, R.id.statusText).equals(app.getString(R.string.state_failed_unlicensed)));
		assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
	}
}
