/*
 * Robolectric tests of MTFPSaveGameClient built on the Games API client of a started BootActivity,
 * with Games.Snapshots cast to SnapshotsStandIn so a test can set the server's copy of a snapshot.
 * Each operation is started, then run to its end by Host.idle. Results are read through the
 * client's status getters and private fields such as mLocalData and mServerData, whose ByteBuffers
 * data() decodes as UTF-8. The tests cover writing and reading a slot, reads refused while one is
 * pending or after the activity stops, conflicts resolved either way, and the confirm and select
 * dialogs whose texts arrive as UTF-8 direct buffers.
 */
package jp.co.melvinor.gyakusai6en;

import static jp.co.melvinor.gyakusai6en.Host.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.SnapshotsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MTFPSaveGameClientTest {
	private ActivityController<BootActivity> controller;
	private MTFPSaveGameClient client;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(BootActivity.class).setup();
		// as the engine builds it
		client = new MTFPSaveGameClient(controller.get(), controller.get().getApiClient());
	}

	private Object field(String name) {
		return Host.field(client, name);
	}

	private String data(String name) throws Exception {
		// duplicate and rewind read the whole buffer from the start without moving the client's
		// own position.
		ByteBuffer buffer = ((ByteBuffer) field(name)).duplicate();
		buffer.rewind();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Text as the engine hands it over: UTF-8 in a direct buffer */
	private static ByteBuffer utf8(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// A direct buffer like the ones the dialog methods receive. rewind sets the position back
		// to 0 after put.
		ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
		buffer.put(bytes).rewind();
		return buffer;
	}

	private void write(int slot, String text) {
		// true means the write was started. After idle, isWaiting still reports true for the
		// finished write in these tests.
		assertTrue(client.writeSavedGames(slot, ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8))));
		idle();
		assertTrue(client.isWaiting());
	}

	private void read(int slot) {
		// true means the read was started; its result is only in place after idle.
		assertTrue(client.readSavedGames(slot));
		idle();
	}

	@Test
	public void writtenSlotReadsBackIntoTheLocalData() throws Exception {
		write(1, "chapter 3");
		assertTrue(client.isSuccess());
		read(1);
		assertEquals(GamesStatusCodes.STATUS_OK, client.getStatusCode());
		assertEquals("chapter 3", data("mLocalData"));

		// the connection drops between the open and the commit: the write is no success
		assertTrue(client.writeSavedGames(1, ByteBuffer.wrap(new byte[] { 4 })));
		// The disconnect comes before idle runs the pending steps, so the write ends with the
		// reconnect-required status.
		controller.get().getApiClient().disconnect();
		idle();
		assertEquals(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, client.getStatusCode());
		assertFalse(client.isSuccess());
	}

	@Test
	public void readsAreRefusedWhileBusyOrDisconnected() {
		assertTrue(client.readSavedGames(2));
		// A second read of the same slot before idle is refused, and the status code then reads 1.
		assertFalse(client.readSavedGames(2));
		assertEquals(1, client.getStatusCode());
		idle();
		// a slot never written is not created by a read
		assertEquals(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, client.getStatusCode());

		// After pause and stop, a read is refused with STATUS_CLIENT_RECONNECT_REQUIRED.
		controller.pause().stop();
		assertFalse(client.readSavedGames(2));
		assertEquals(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, client.getStatusCode());
	}

	@Test
	public void conflictKeepsBothVersionsAndResolvesToTheChosenOne() throws Exception {
		SnapshotsStandIn server = (SnapshotsStandIn) Games.Snapshots;
		write(3, "this device");
		// The snapshot for slot 3 goes by the name "Snapshot-3", which setServerVersion is given.
		server.setServerVersion("Snapshot-3", "other device".getBytes(StandardCharsets.UTF_8));
		read(3);
		// Both versions are kept: this device's text in mLocalData and the server's in
		// mServerData.
		assertTrue(client.isConflict());
		assertEquals("this device", data("mLocalData"));
		assertEquals("other device", data("mServerData"));
		// true picks the server version, which a later read of slot 3 returns as the local data.
		client.setUseServerVersion(true);
		assertTrue(client.resolveConflict(3, false));
		assertFalse(client.isConflict());
		// once settled, there is no conflict left to resolve: that is a failure, not a resolution
		assertFalse(client.resolveConflict(3, false));
		assertEquals(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, client.getStatusCode());
		assertTrue(client.isResolveConflictFailed());
		read(3);
		assertEquals("other device", data("mLocalData"));

		write(3, "this device again");
		server.setServerVersion("Snapshot-3", "other device again".getBytes(StandardCharsets.UTF_8));
		read(3);
		// false keeps this device's version, which the following read returns.
		client.setUseServerVersion(false);
		assertTrue(client.resolveConflict(3, false));
		read(3);
		assertEquals("this device again", data("mLocalData"));

		// a write that meets another device's version ends in the conflict, its dialog closed
		server.setServerVersion("Snapshot-3", "other device once more".getBytes(StandardCharsets.UTF_8));
		write(3, "not written");
		assertEquals(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, client.getStatusCode());
		assertTrue(client.isConflict());
		assertFalse(((ProgressDialog) field("mProgressDialog")).isShowing());
	}

	@Test
	public void dialogsShowTheEnginesTextAndReportTheButtonPressed() throws Exception {
		// showConfirmDialog is private and takes Object parameters, so it is called by reflection
		// with the message, title, positive and negative texts in that order.
		Method confirm = MTFPSaveGameClient.class.getDeclaredMethod("showConfirmDialog", Object.class, Object.class,
				Object.class, Object.class);
		confirm.setAccessible(true);
		confirm.invoke(client, utf8("上書きしますか？"), utf8("確認"), utf8("はい"), utf8("いいえ"));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確認", shadowOf(dialog).getTitle().toString());
		assertEquals("上書きしますか？", shadowOf(dialog).getMessage().toString());
		assertEquals("いいえ", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The dismissed flag is false while the dialog is open, and the positive button sets it
		// together with a true mConfirmedResult.
		assertFalse((Boolean) field("mIsDissmissedConfirmDialog"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue((Boolean) field("mIsDissmissedConfirmDialog"));
		assertTrue((Boolean) field("mConfirmedResult"));

		// showSelectDialog takes a title, the button text and an array of item buffers.
		Method select = MTFPSaveGameClient.class.getDeclaredMethod("showSelectDialog", Object.class, Object.class,
				Object[].class);
		select.setAccessible(true);
		select.invoke(client, utf8("スロット"), utf8("決定"), new ByteBuffer[] { utf8("一"), utf8("二") });
		idle();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("スロット", shadowOf(dialog).getTitle().toString());
		// Item 1, the second entry, is chosen before the positive button, so mSelectedNum then
		// holds 1.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue((Boolean) field("mIsDissmissedSelectDialog"));
		assertEquals(1, field("mSelectedNum"));
	}
}
