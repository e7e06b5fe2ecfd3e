/*
 * Robolectric tests of MTFPBluetooth, built on a BootActivity with one bonded partner and a set
 * local session id. They cover enabling the adapter and discoverability through activity requests,
 * and listing devices into a native-order direct buffer as length-prefixed UTF-8. They also cover
 * outgoing connects and incoming accepts into numbered peer slots, data both ways over the shadow
 * socket's streams, and how a dropped link, a closed listener and CleanUp free slots and end
 * threads. Host.field reads the private state: the peers array, each peer's socket and reader
 * thread, and the connect and accept threads.
 */
package jp.co.melvinor.gyakusai6en;

import static jp.co.melvinor.gyakusai6en.Host.field;
import static jp.co.melvinor.gyakusai6en.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MTFPBluetoothTest {
	private static final String SESSION = "8ce255c0-200a-11e0-ac64-0800200c9a66";

	private BootActivity activity;
	private BluetoothAdapter adapter;
	private BluetoothDevice partner;
	private MTFPBluetooth bluetooth;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		partner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(partner).setName("Partner");
		shadowOf(adapter).setBondedDevices(Collections.singleton(partner));
		// as the engine creates it
		bluetooth = new MTFPBluetooth(activity);
		bluetooth.setLocalSessionId(SESSION);
	}

	private Object peer(int slot) {
		// Slots are positions in the private peers array; in these tests connects and accepts fill
		// them from 0 in order.
		return ((Object[]) field(bluetooth, "peers"))[slot];
	}

	/** Whether the program closed the socket */
	private static boolean closed(BluetoothSocket socket) {
		// Reads the shadow socket's private state as text, so this is true only after close was
		// called on that socket.
		return "CLOSED".equals(String.valueOf(field(shadowOf(socket), "state")));
	}

	@Test
	public void startAsksToEnableADisabledAdapter() {
		// init succeeds with the adapter off, but start returns false and asks the activity to
		// enable Bluetooth.
		assertTrue(bluetooth.init());
		assertFalse(bluetooth.start());
		assertEquals(MTFPJNI.REQUEST_ENABLE_BT, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		shadowOf(adapter).setEnabled(true);
		assertTrue(bluetooth.start());
	}

	@Test
	public void discoveryListsTheBondedAndTheFoundDevicesWithLengthsInBytes() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(partner).setName("日本語");
		bluetooth.discoverBluetoothDevice();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		// 49 bytes: cut to 48 would split the last character
		shadowOf(found).setName("a" + "語".repeat(16));
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		Host.idle();
		// The bonded partner and the found device give a count of two.
		assertEquals(2, bluetooth.getDeviceNum());

		// Direct and in native byte order; each entry is an int byte length followed by that many
		// UTF-8 bytes.
		ByteBuffer info = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder());
		bluetooth.getDeviceInfo(info);
		info.flip();
		// Entries come bonded device first, each as address then name. The 49-byte name, one 'a'
		// and 16 three-byte characters, comes back as 46 bytes with 15 characters, because a cut
		// at 48 would split a character.
		for (String entry : new String[] { "00:11:22:33:44:55", "日本語", "66:77:88:99:AA:BB", "a" + "語".repeat(15) }) {
			byte[] bytes = new byte[info.getInt()];
			info.get(bytes);
			assertEquals(entry, new String(bytes, StandardCharsets.UTF_8));
		}
		// Nothing follows the last name: no count or padding is written after it.
		assertFalse(info.hasRemaining());
	}

	@Test
	public void connectedPeerSendsAndReceivesUntilTheLinkDrops() throws Exception {
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(partner, other)));
		bluetooth.discoverBluetoothDevice();
		// connect returns 1 for a started attempt; the slot counts as linked once its reader
		// thread exists.
		assertEquals(1, bluetooth.connect("00:11:22:33:44:55"));
		waitFor(() -> field(peer(0), "p2pThread") != null);
		assertEquals("00:11:22:33:44:55", bluetooth.getConnectAddress(0));
		// The second connect is made only after the first connect thread has cleared its field.
		waitFor(() -> field(bluetooth, "connectThread") == null);
		assertEquals(1, bluetooth.connect("66:77:88:99:AA:BB"));
		waitFor(() -> field(peer(1), "p2pThread") != null);
		ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) field(peer(0), "socket"));

		// A good write returns 0, and the four bytes are read back from the socket's output sink.
		assertEquals(0, bluetooth.sendSessionData(0, "move".getBytes(StandardCharsets.UTF_8)));
		byte[] sent = new byte[4];
		assertEquals(4, socket.getOutputStreamSink().read(sent));
		assertEquals("move", new String(sent, StandardCharsets.UTF_8));

		socket.getInputStreamFeeder().write("reply".getBytes(StandardCharsets.UTF_8));
		socket.getInputStreamFeeder().flush();
		ByteBuffer received = ByteBuffer.allocateDirect(64);
		// JAVA_Recieve copies into the buffer and moves its position; the wait ends on a positive
		// return or any bytes copied.
		waitFor(() -> bluetooth.JAVA_Recieve(0, received) > 0 || received.position() > 0);
		byte[] bytes = new byte[received.position()];
		received.flip();
		received.get(bytes);
		assertEquals("reply", new String(bytes, StandardCharsets.UTF_8));

		// the link drops: the reader's read fails, as on a device, and only its slot is freed
		Thread reader = (Thread) field(peer(0), "p2pThread");
		reader.interrupt();
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertNull(bluetooth.getConnectAddress(0));
		assertEquals("66:77:88:99:AA:BB", bluetooth.getConnectAddress(1));
		// The freed slot refuses sends with -1, and close returns false because nothing is linked
		// there.
		assertEquals(-1, bluetooth.sendSessionData(0, new byte[1]));
		assertFalse(bluetooth.close(0));

		// the engine cleans up with slot 1 still linked: its link is closed, and its reader ends quietly
		BluetoothSocket linked = (BluetoothSocket) field(peer(1), "socket");
		Thread lastReader = (Thread) field(peer(1), "p2pThread");
		Throwable[] failure = new Throwable[1];
		// Records any exception the reader throws after CleanUp, so the test shows that it ended
		// without one.
		lastReader.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		bluetooth.CleanUp();
		assertTrue(closed(linked));
		lastReader.interrupt();
		lastReader.join(5000);
		assertFalse(lastReader.isAlive());
		assertNull(failure[0]);
	}

	@Test
	public void listenAcceptsPeersUpToTheDiscoverableLimit() throws Exception {
		shadowOf(adapter).setEnabled(true);
		// With the argument 1, the listener below accepts one peer and refuses the next.
		bluetooth.ensureBluetoothDiscoverable(1);
		assertEquals(MTFPJNI.REQUEST_ENABLE_DISCOVERABLE,
				shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertEquals(1, bluetooth.listen());
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(bluetooth, "acceptThread"), "serverSocket");
		ShadowBluetoothServerSocket shadowServer = Shadow.extract(server);

		// deviceConnected hands a socket to the blocked accept, as an incoming peer would.
		shadowServer.deviceConnected(partner);
		waitFor(() -> "00:11:22:33:44:55".equals(bluetooth.getConnectAddress(0)));

		BluetoothDevice second = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		BluetoothSocket refused = shadowServer.deviceConnected(second);
		// The listener closes the second peer's socket, and slot 1 stays empty.
		waitFor(() -> closed(refused));
		assertNull(bluetooth.getConnectAddress(1));

		// closing the listener ends its thread at its next wake (a device's close wakes the blocked
		// accept; here a late peer does), and that peer is turned away
		Thread acceptThread = (Thread) field(bluetooth, "acceptThread");
		bluetooth.listen_close();
		BluetoothSocket late = shadowServer.deviceConnected(ShadowBluetoothDevice.newInstance("CC:DD:EE:FF:00:11"));
		acceptThread.join(5000);
		assertTrue(closed(late));
		assertNull(field(bluetooth, "acceptThread"));
		assertEquals("00:11:22:33:44:55", bluetooth.getConnectAddress(0));

		// Bluetooth goes off under a new listener: its accept fails, and the listener ends
		assertEquals(1, bluetooth.listen());
		acceptThread = (Thread) field(bluetooth, "acceptThread");
		((BluetoothServerSocket) field(acceptThread, "serverSocket")).close();
		acceptThread.interrupt();
		acceptThread.join(5000);
		assertFalse(acceptThread.isAlive());
		// The accept thread clears its own field as it ends, so listen can be called again.
		assertNull(field(bluetooth, "acceptThread"));
	}
}
