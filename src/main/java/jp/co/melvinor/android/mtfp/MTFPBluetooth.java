/*
 * Bridges Android Bluetooth RFCOMM to a native layer. It handles discovery, one listening server
 * socket, one outgoing connect at a time, and a reader thread per connected peer, and it reports
 * every outcome as an MTFPEvent through MTFPJNI.notifyEvent. Connections live in four fixed
 * PeerSlot entries. allocatePeer claims a slot, ConnectThread or ListenThread attaches the socket
 * with setSocket, and execute_P2PThread starts a P2PThread. That thread appends incoming bytes to
 * the slot's receiveBuffer under dataLock, and native code later drains them with JAVA_Recieve.
 * setLocalSessionId must run before listen or connect, because both use SESSION_UUID.
 */
package jp.co.melvinor.android.mtfp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class MTFPBluetooth {
	// Member fields
	private static final String TAG = "MTFPBluetooth";
	private static final int  LOG_LEVEL_0	= 0;
	private static final int  LOG_LEVEL_1	= 1;
	private static final int  LOG_LEVEL_2	= 2;
	private static final int  LOG_LEVEL_3	= 3;
	private static final int  LOG_LEVEL_4	= 4;
	private static final int  FLAG_ONE		= 1;
	private static final int  FLAG_TWO		= 2;
	private boolean debugEnabled = true;

	private static final String	SERVICE_NAME = "BluetoothMTFP";
	/**
	 * Static, so every instance shares it; it stays null until setLocalSessionId sets it.
	 */
	private static UUID SESSION_UUID;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    private final int FIRST_INDEX = 0;
    /**
     * Fixes the size of the slot table; the slot positions 0 to 3 are the socketIndex values
     * passed to and from the native layer.
     */
    private final int MAX_PEERS = 4;
    /**
     * One value for all slots. It is set to STATE_CONNECTED when any reader starts and reset to
     * STATE_NONE by the first reader that fails, so a second failing reader sees STATE_NONE and
     * reports EVENT_CODE_8.
     */
    private int state;
    private final int READ_BUFFER_SIZE = 1024;

	//接続状態を示す定数群
	private final int EVENT_CODE_0				= 0;
	private final int EVENT_CODE_1				= 1;
	private final int EVENT_CODE_2				= 2;
	private final int EVENT_CODE_3				= 3;
	private final int EVENT_CODE_4				= 4;
	private final int EVENT_CODE_5				= 5;
	private final int EVENT_CODE_6				= 6;
	private final int EVENT_CODE_7				= 7;
	private final int EVENT_CODE_8				= 8;
	private final int EVENT_CODE_9				= 9;

	private final int EVENT_CODE_10				= 10; // OFFになった
	private final int EVENT_CODE_11				= 11;

    Activity activity 					= null;
    private BluetoothAdapter adapter 	= null;
    private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();

    private int pendingEvent;
	private final int BUFFER_CAPACITY = 4096;
    /**
     * Set only by ensureBluetoothDiscoverable and left at 0 otherwise. With 0, every accepted
     * socket is rejected, because the in-use count already includes the new slot (0 < 1).
     */
    private int maxConnections;
    /**
     * Gates ACTION_FOUND and ACTION_NAME_CHANGED so devices are collected only between
     * discoverBluetoothDevice and ACTION_DISCOVERY_FINISHED.
     */
    private boolean discovering;
    private boolean released;
    /**
     * While true, ListenThread closes every accepted socket; constructing a ListenThread resets it
     * to false.
     */
    private boolean sessionLocked;
    /**
     * While false, each P2PThread loops without reading, so incoming bytes wait in the socket.
     */
    private boolean signalEnabled;
    private ArrayList<BluetoothDevice> discoveredDevices 	= new ArrayList<BluetoothDevice>();
    // A struct containing all data needed for one connection

    private PeerSlot[] peers;
    private ListenThread listenThread 	= null;
    private ConnectThread connectThread	= null;
    private ByteArrayOutputStream buffer= new ByteArrayOutputStream();
    private volatile boolean p2pStarted = false;

    /**
     * Serializes receiveBuffer writes and reads, the handoff of p2pThread references, and the
     * check that CleanUp has dropped the slot table.
     */
    private final Object dataLock = new Object();
    /**
     * Per-connection record; index equals the slot's array position and inUse marks it as claimed.
     */
    private class PeerSlot {
        P2PThread p2pThread;

		int index = 0;
        boolean inUse 					= false;
        boolean connecting		= false;
        BluetoothDevice device 	= null;
        BluetoothSocket socket 	= null;
        InputStream inputStream = null;
        OutputStream outputStream=null;
        ByteArrayOutputStream receiveBuffer=new ByteArrayOutputStream();
    }

    /**
     * Registers the receiver on the activity, so CleanUp must be called before the activity goes
     * away to unregister it.
     */
    public MTFPBluetooth(Activity activity_) {
		log(LOG_LEVEL_1,"MTFPBluetooth");
		activity = activity_;
		discovering	= false;

		released = false;
		sessionLocked = false;
		signalEnabled = true;

		// getDefaultAdapter returns null on hardware without Bluetooth; init reports that case as
		// false.
		adapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(receiver, filter);

		peers = new PeerSlot[MAX_PEERS];

        for(int i = 0; i < MAX_PEERS; i++) {
            peers[i] = new PeerSlot();
            peers[i].index = i;
        }
    }

    /**
     * Counts claimed slots under the instance monitor, the same one allocatePeer and
     * clearConnectWork hold, so the count never sees a half-updated slot.
     */
    private synchronized int countInUse() {
		int numInUse = 0;
        for(int i = 0; i < MAX_PEERS; i++)
            if(peers[i].inUse)
            	++numInUse;
		return numInUse;
	}

    /**
     * Claims the first free slot and returns its position, or -1 when all four are taken; for
     * example, with slots 0 and 1 in use it returns 2.
     */
    private synchronized int allocatePeer(BluetoothDevice device) {
        int cnt = 0;
        for(cnt = 0; cnt < MAX_PEERS;cnt++){
            if(!peers[cnt].inUse) {
                peers[cnt].inUse = true;
                peers[cnt].device = device;
                break;
            }
        }

        if(cnt >= MAX_PEERS)
            return -1;

		return cnt;
    }

    /**
     * Finds the first free slot before marking anything, so on a full table nothing changes and -1
     * is returned.
     */
    private synchronized int allocatePeer(BluetoothDevice device, BluetoothSocket socket) {
        int cnt = 0;
        for(cnt = 0; cnt < MAX_PEERS;cnt++){
            if(!peers[cnt].inUse){ break;}
        }

        if(cnt >= MAX_PEERS)
            return -1;

        peers[cnt].inUse = true;
        peers[cnt].device = device;
        return cnt;
    }

    /**
     * Notifies the native layer of a Bluetooth event
     */
    private void sendEvent (int code) {
    	// Builds a one-parameter event holding only the code; the count given to MTFPEvent matches
    	// the single setParameter call.
    	String eventClass = new String("MTFPBluetoothEvent");
    	MTFPEvent event = new MTFPEvent(eventClass, 1);
    	MTFPEvent.IntParameter param = null;
        param = (event.new IntParameter(code));
        event.setParameter(0, param);
    	MTFPJNI.notifyEvent(event);
    }

    /**
     * Overloaded to also pass the connection index
     */
    private void sendEvent(int code, int socketIndex) {
    	String eventClass = new String("MTFPBluetoothEvent");
    	// Two parameters: the code first, then the slot index, which callers pass as -1 when a
    	// connect or accept failed.
    	MTFPEvent event = new MTFPEvent(eventClass, 2);
    	MTFPEvent.IntParameter param = null;

    	param = (event.new IntParameter(code));
        event.setParameter(0, param);

        param = (event.new IntParameter(socketIndex));
        event.setParameter(1, param);

        MTFPJNI.notifyEvent(event);
    }

	/**
	 * Synchronized so a socket attach cannot interleave with allocatePeer or clearConnectWork on
	 * the same slot.
	 */
	private synchronized void setSocket(int i, BluetoothSocket socket) {
		peers[i].socket = socket;
	}

    private synchronized BluetoothSocket getSocket(int i) {
    	return peers[i].socket;
    }


	/**
	 * Levels 0 to 3 map to verbose, debug, info and warn; any other level writes nothing.
	 */
	private void log(int level, String msg) {
		if (!debugEnabled)
			return;

        switch (level) {
        	case LOG_LEVEL_0:
        		Logger.verbose(TAG, msg);
        		break;
        	case LOG_LEVEL_1:
        		Logger.debug(TAG, msg);
        		break;
        	case LOG_LEVEL_2:
        		Logger.info(TAG, msg);
        		break;
        	case LOG_LEVEL_3:
        		Logger.warn(TAG, msg);
        		break;
        }
	}

    /*****
	*
	*	COMMON
	*
	******/
    /**
     * The BroadcastReceiver that listens for discovered devices and
     * state changes
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

    	@Override
    	public synchronized void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
			log(MTFPBluetooth.LOG_LEVEL_1,"BroadcastReceiver " + action);
    		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
    			//Received State
                Bundle b = intent.getExtras();
                int state = b.getInt(BluetoothAdapter.EXTRA_STATE);
                int preState = b.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);

                // Only a completed turn-off, TURNING_OFF followed by OFF, raises event 11.
                if(state == BluetoothAdapter.STATE_OFF && preState == BluetoothAdapter.STATE_TURNING_OFF){
                	//Off
    				sendEvent(11);
                }
            }
    		else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				log(LOG_LEVEL_1,"BroadcastReceiver - ACTION_DISCOVERY_STARTED");
			}
    		else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
    			if (discovering == false) return;

    			BluetoothDevice device	= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				log(LOG_LEVEL_1,"BroadcastReceiver - ACTION_FOUND " + device.getName() + ":" + device.getAddress() + "\n");
				// Dedupes against both lists so getDeviceInfo reports each device once, with
				// paired devices taken from loadPairedDevices.
				if(containsDevice(device, discoveredDevices) || containsDevice(device, pairedDevices))
					return;

				discoveredDevices.add(device);
    		}
    		else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
    			if (discovering == false) return;

    			BluetoothDevice device	= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				log(LOG_LEVEL_1,"BroadcastReceiver - ACTION_NAME_CHANGED " + device.getName() + ":" + device.getAddress() + "\n");
				if(containsDevice(device, discoveredDevices) || containsDevice(device, pairedDevices))
					return;

				discoveredDevices.add(device);
    		}
    		else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
    			log(LOG_LEVEL_1,"BroadcastReceiver - ACTION_DISCOVERY_FINISHED ");
    			// Clearing the flag stops further additions; EVENT_CODE_3 is the same code
    			// discoverBluetoothDevice sends when the scan starts.
    			discovering = false;
                sendEvent(EVENT_CODE_3);
    		}
    		else if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
    			int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
    			switch(scanMode) {
    			case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
    				//接続待ち状態
    				log(LOG_LEVEL_1,"BroadcastReceiver - SCAN_MODE_CONNECTABLE ");
    				break;
    			case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
    				//接続待ち状態
    				log(LOG_LEVEL_1,"BroadcastReceiver - SCAN_MODE_CONNECTABLE_DISCOVERABLE ");
    				break;
    			}
    		}
    		else if(BluetoothDevice.ACTION_UUID.equals(action)) {
				log(LOG_LEVEL_1,"BroadcastReceiver - ACTION_UUID");
    		}
    	}
    };

	/**
	 * Linear search using BluetoothDevice.equals, which compares devices by hardware address.
	 */
	private boolean containsDevice(BluetoothDevice device, ArrayList<BluetoothDevice> deviceList) {
		boolean ret = false;
		for (int i = 0; i < deviceList.size(); i++) {
			if (device.equals(deviceList.get(i))) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Appends to pairedDevices without clearing it; discoverBluetoothDevice clears the list first
	 * so entries are not doubled.
	 */
	private void loadPairedDevices() {
		// Get a set of currently paired devices

        Set<BluetoothDevice> devices	= adapter.getBondedDevices();
        // If there are paired devices, add each one to the list
        if (devices.size() > 0) {
            for (BluetoothDevice device : devices) {
            	pairedDevices.add(device);
			}
        }
	}

    /**
     * releaseSession runs first so the listener and readers are shut down while the slot table
     * still exists.
     */
    public void CleanUp() {
		releaseSession();

        // Nulling under dataLock lets a reader whose read fails afterward see the null and return
        // before touching any slot.
        synchronized (dataLock) {
            peers = null;
        }
		activity.unregisterReceiver(receiver);

    }

	/*****
	 *
	 *	JNI
	 *
	 ******/

	public int JAVA_Recieve(int Index,Object Buffer){
		int len;
		synchronized (dataLock)
		{
			// Copies as many buffered bytes as fit into the caller's ByteBuffer and keeps the rest
			// for later. For example, with 1500 bytes buffered and 1024 remaining, 1024 are copied
			// and returned, and 476 stay; an empty buffer returns 0.
			ByteBuffer bb = (ByteBuffer) Buffer;
			bb.order(ByteOrder.nativeOrder());
			byte[] bytes = peers[Index].receiveBuffer.toByteArray();
			int count = Math.min(bytes.length, bb.remaining());
			bb.put(bytes, 0, count);

			len=count;
			// Reset and write-back of the tail happen under dataLock, so onData cannot append
			// between them and the unread bytes keep their order.
			peers[Index].receiveBuffer.reset();
			if (count < bytes.length) {
				peers[Index].receiveBuffer.write(bytes, count, bytes.length - count);
			}
			for(int x=0;x<bytes.length;x++){
			}

		}

		return len;
	}
	/**
	 * Resets the flags and references of every slot; sockets are not closed here and each slot's
	 * p2pThread reference is left as it is.
	 */
	public synchronized void clearConnectWork() {
        for(int i = 0; i < MAX_PEERS; i++) {
            peers[i].inUse = false;
            peers[i].connecting = false;
            peers[i].socket = null;
            peers[i].device = null;
        }
	}

    /**
     * Same reset for one slot, used on failed connects, rejected accepts and reader shutdown.
     */
    public synchronized void clearConnectWork(int socketIndex) {
        peers[socketIndex].inUse = false;
        peers[socketIndex].connecting = false;
        peers[socketIndex].socket = null;
        peers[socketIndex].device = null;
    }

    /**
     * Returns false when the slot has no reader thread. The reference is reread under dataLock
     * because the reader can clear it on its own; a null at that point counts as already closed
     * and returns true.
     */
    public boolean close(int socketIndex) {
        Logger.warn(TAG, "P2P close");
        if(peers[socketIndex].p2pThread==null) return false;
        P2PThread t;
        synchronized(dataLock) {
            t = peers[socketIndex].p2pThread;
        }

        if (t == null) {
            return true;
        }
        t.shutdown();

        return true;
    }

    /**
     * Looks up the target address first among discovered devices, then among paired ones. It
     * returns 1 once a connect attempt is started; the outcome arrives later as EVENT_CODE_5
     * carrying the slot index, or -1 on failure.
     */
    public int connect(String targetId) {
        Logger.verbose(TAG, "connect()" + targetId);
        BluetoothDevice device = null;
        boolean isFind = false;
        int cnt = 0;
        for (cnt = 0; cnt < discoveredDevices.size(); cnt++) {
            device = discoveredDevices.get(cnt);
            Logger.verbose(TAG, "mSearchDevices Address" + discoveredDevices.size() + "/" + device.getAddress());
            if (device.getAddress().equals(targetId)) {
                isFind = true;
                break;
            }
        }

        // device can be non-null even when nothing matched, since it holds the last entry
        // examined; that is why isFind is checked as well.
        if (isFind == false) {
            for (cnt = 0; cnt < pairedDevices.size(); cnt++) {
                device = pairedDevices.get(cnt);
                Logger.verbose(TAG, "mDevices Address" + pairedDevices.size() + "/" + device.getAddress());
                if (device.getAddress().equals(targetId)) {
                    isFind = true;
                    break;
                }
            }
        }

        // Only one outgoing attempt runs at a time; connectThread is cleared by the thread itself
        // when it finishes.
        if (device != null && isFind == true && connectThread == null) {
            int socketIndex = allocatePeer(device);
            if (socketIndex < 0) {
                return -1;
            }
            BluetoothSocket tmpSocket = null;

            try {
                // Creates an unconnected insecure RFCOMM socket for SESSION_UUID; the blocking
                // connect happens on ConnectThread.
                tmpSocket = device.createInsecureRfcommSocketToServiceRecord(SESSION_UUID);
            } catch (IOException e) {
                // Frees the slot claimed just above so a failed socket creation does not hold one
                // of the four slots.
                clearConnectWork(socketIndex);
                return -1;
            }
            setSocket(socketIndex, tmpSocket);
            connectThread = new ConnectThread(socketIndex);
            connectThread.start();

            return 1;
        }

        return -1;
    }

    /**
     * Clears both lists and reloads the paired devices before scanning, so each call starts from a
     * fresh list.
     */
    public void discoverBluetoothDevice() {
        log(LOG_LEVEL_1,"discoverBluetoothDevice() ");
    	discovering = true;
        pairedDevices.clear();
        discoveredDevices.clear();
        loadPairedDevices();
        adapter.startDiscovery();
        sendEvent(EVENT_CODE_3);
    }

    public void ensureBluetoothDiscoverable(int maxConnNum) {
    	// Only stored here; ListenThread compares it with the in-use slot count on every accepted
    	// socket.
    	maxConnections = maxConnNum;
    	Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE );
    	discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0 /* indefinitely */);
        // The user's answer reaches the activity's onActivityResult with
        // MTFPJNI.REQUEST_ENABLE_DISCOVERABLE.
        activity.startActivityForResult(discoverableIntent, MTFPJNI.REQUEST_ENABLE_DISCOVERABLE);
      }

    /**
     * Starts a reader only when the slot has none, so a second call for a connected slot does
     * nothing.
     */
    public void execute_P2PThread(int socketIndex) {
        if(peers[socketIndex].p2pThread==null) {
            peers[socketIndex].p2pThread = new P2PThread(socketIndex);
            peers[socketIndex].p2pThread.start();
            state = STATE_CONNECTED;
        }
    }

    public String getBluetoothLocalAddress() {

    	if(adapter == null) {
    		log(LOG_LEVEL_1,"getBluetoothLocalAddress() null");
    		return null;
    	}

		log(LOG_LEVEL_1,"getBluetoothLocalAddress() " + adapter.getAddress());
		return adapter.getAddress();
    }

    /**
     * Returns null for a free slot; otherwise the address of the device stored at allocation.
     */
    public synchronized String getConnectAddress(int index){
        if(peers[index].inUse)
            return peers[index].device.getAddress();
        else
            return null;
    }

    /**
     * For each device it writes two length-prefixed records: the address, then the name, or the
     * address again when the name is null. An exception such as a full buffer skips the rest of
     * that device, and any record already written stays in the buffer.
     */
    public int getDevice(ByteBuffer devicedata,ArrayList<BluetoothDevice> list){

        String Address;
        String Name;
        BluetoothDevice device;
        for( int cnt=0;cnt<list.size();cnt++){
            device = list.get(cnt);
            try{
                Address = device.getAddress();
                Name = device.getName();
                // Each record is an int length followed by that many UTF-8 bytes; addresses are
                // ASCII.
                devicedata.putInt(Address.length());//データ長
                devicedata.put(Address.getBytes("UTF-8"));//データ
                if(Name!=null){
                    byte[] nameBytes = Name.getBytes("UTF-8");
                    int len=nameBytes.length;
                    // cap the name at 48 bytes, at the start of a character
                    if(len > 48){
                        len = 48;
                        // Steps back over UTF-8 continuation bytes (bit pattern 10xxxxxx) so the
                        // cut lands on a character start. For example, in a 50-byte name where
                        // byte 47 starts a three-byte character, bytes 48 and 49 are continuations
                        // and len ends at 47.
                        while ((nameBytes[len] & 0xC0) == 0x80) {
                            len--;
                        }
                    }
                    devicedata.putInt(len);//データ長
                    devicedata.put(nameBytes, 0, len);//データ
                }
                else{
                    devicedata.putInt(Address.length());//データ長
                    devicedata.put(Address.getBytes("UTF-8"));//データ
                }
            }
            catch(Exception ex){
            }
        }
        return 0;
    }

    /**
     * Writes paired devices first, then discovered ones, the same two lists whose sizes
     * getDeviceNum adds up. With 17-character addresses, each device takes at most 4 + 17 + 4 + 48
     * = 73 bytes.
     */
    public synchronized int getDeviceInfo(Object bb){
        ByteBuffer devicedata = (ByteBuffer)bb;
        devicedata.order(ByteOrder.nativeOrder());
        getDevice(devicedata,pairedDevices);
        getDevice(devicedata,discoveredDevices);
        return 0;
    }

    /**
     * The null checks never fire because both lists are created with the object; the result is the
     * total size of both lists.
     */
    public int getDeviceNum() {
    	int devicesNum = 0;

    	if(pairedDevices != null) {
    		devicesNum = pairedDevices.size();
    	}

    	if(discoveredDevices != null) {
    		devicesNum += discoveredDevices.size();
    	}

    	return devicesNum;
    }

    /**
     * False only when the platform reported no Bluetooth adapter.
     */
    public boolean init() {
    	if(adapter != null){
    		log(LOG_LEVEL_1,"BluetoothAdapter true");
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Returns 1 once a listener thread is running; each accepted or failed accept is then reported
     * as EVENT_CODE_4.
     */
    public int listen() {
    	BluetoothServerSocket tmpServerSocket = null;
        try {
        	tmpServerSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME,	SESSION_UUID);
    	} catch (IOException e) {
			log(LOG_LEVEL_1,"listenUsingInsecureRfcommWithServiceRecord fail");
    		return -1;
    	}

        // The server socket is opened before this check. When a listener is already running, it
        // returns -1 and closes the new server socket.
        if(listenThread == null) {
        	listenThread = new ListenThread(tmpServerSocket);
        	listenThread.start();
        } else {
        	try {
        		tmpServerSocket.close();
        	} catch (IOException e) {
        	}
        	return -1;
        }
        return 1;
    }

    public void listen_close() {
    	// Reads the field once because ListenThread sets it to null when it ends.
    	ListenThread thread = listenThread;
    	if(thread==null) return;
    	thread.shutdown();
    }

    /**
     * Closes the listener, then every slot; slots without a reader make close return false, and
     * that result is ignored.
     */
    public void releaseSession() {
		released = true;
        listen_close();
        for(int i = FIRST_INDEX; i < MAX_PEERS; i++) {
            close(i);
        }
    }

    /**
     * The first null check is made without the lock; the recheck under dataLock catches a reader
     * that cleared itself in between.
     */
    public int sendSessionData(int socketIndex, byte[] data) {

        // Returns -1 when the slot has no reader thread or the write fails. Otherwise the data is
        // written on the caller's thread.
        if(peers[socketIndex].p2pThread == null) {
            return -1;
        }

        P2PThread temp;
        synchronized(dataLock) {
            temp = peers[socketIndex].p2pThread;
        }

        if (temp == null || !temp.write(data)) {
            return -1;
        }

        return 0;
    }

    public void setLocalSessionId(String sessionId) {
		// UUID.fromString throws IllegalArgumentException on a malformed string; the value is
		// static, so every instance uses it.
		SESSION_UUID = UUID.fromString(sessionId);
    	log(LOG_LEVEL_1, "UUID : " + SESSION_UUID.toString());
    }

    public void setSessionLock(boolean lock) {
    	sessionLocked = lock;
    }

    public synchronized void setSignal(boolean flag){
        signalEnabled = flag;
    }

    /**
     * Returns false when Bluetooth is off and asks the user to enable it; the answer goes to the
     * activity under MTFPJNI.REQUEST_ENABLE_BT.
     */
    public boolean start() {
    	if(!adapter.isEnabled()) {
    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE	);
    		activity.startActivityForResult(enableBtIntent, MTFPJNI.REQUEST_ENABLE_BT);

    		return false;
    	}
		return true;
    }

    /**
     * Runs one blocking connect for a slot already claimed by connect().
     */
    private class ConnectThread extends Thread {
        int socketIndex = 0;
        int attempts = 0;
        BluetoothSocket socket;

        public ConnectThread(int socketIndex) {
            this.socketIndex = socketIndex;
            // Discovery is cancelled on the caller's thread when the object is created, before run
            // starts.
            adapter.cancelDiscovery();
        }

        public void run() {
            Logger.verbose(TAG, "ConnectThread run()");

            socket = getSocket(socketIndex);

            try {
                // Blocks until the link is up or fails; on success the reader thread is started
                // before the event is sent.
                socket.connect();

                execute_P2PThread(socketIndex);
            } catch (IOException e) {
                Logger.verbose(TAG, "ConnectThread Exception");
                Logger.verbose(TAG, e.getMessage());
                try {
                    socket.close();
                } catch (IOException e2) {
                    Logger.verbose(TAG, "ConnectThread close exception");
                }

                /* free up the device */
                Logger.verbose(TAG, "ConnectThread finalize");
                clearConnectWork(socketIndex);
                // Set to -1 so the EVENT_CODE_5 sent below reports failure rather than a slot.
                socketIndex = -1;
            }

            // Cleared before the event so connect() accepts a new attempt as soon as the native
            // side reacts.
            connectThread = null;
            sendEvent(EVENT_CODE_5, socketIndex);
        }
    }
    /**
     * Listens for incoming connections until shut down
     */

    private class ListenThread extends Thread {
        int index;
    	private volatile boolean cancelled = false;
    	private BluetoothServerSocket serverSocket;

    	public ListenThread(BluetoothServerSocket tmpServerSocket) {
    		serverSocket = tmpServerSocket;
    		// Creating a listener unlocks sessions, so a lock set earlier does not carry over to a
    		// new listen().
    		sessionLocked = false;
    	}

        /**
         * cancelled is set before the socket is closed, so the accept that the close unblocks
         * exits through the cancelled branch and sends no event.
         */
        public synchronized void shutdown() {
            cancelled = true;

    		log(LOG_LEVEL_1,"Listen thread shutdown");
            if(serverSocket==null) return;

            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }

    	public void run() {
			log(LOG_LEVEL_1,"ListenThread run()");

    		BluetoothSocket socket = null;
            int socketIndex = 0;
    		while(true){
    			socket = null;
    			try {
    				socket = serverSocket.accept();
    			} catch (IOException e) {
    				log(LOG_LEVEL_1,"accept error");
    				// A failed accept leaves the server socket unusable: the loop ends after its
    				// event.
    				socketIndex = -1;
    			}

            	// Checked before the socket is used, so a connection accepted during shutdown is
            	// closed instead of given a slot.
            	if( cancelled ) {
        			if(socket != null) {
        				try {
        					socket.close();
        				} catch (IOException e) {}
        			}

        			log(LOG_LEVEL_1,"Listen thread end");
                    listenThread = null;
	            	break;
            	}

                if(null!=socket) {

                	// new incoming connection
					log(LOG_LEVEL_1,"Accept Complete : " + socket.getRemoteDevice());

					// The slot is claimed before the limits are checked, so numInUse includes the
					// new peer. For example, with maxConnections 2 and two peers connected,
					// numInUse is 3 and the socket is rejected.
					socketIndex = allocatePeer(socket.getRemoteDevice());
                	int numInUse = countInUse();

					// check to ensure we can accept this connection
					if(sessionLocked || maxConnections < numInUse || socketIndex < 0) {

						// Holds the ListenThread monitor, the same one shutdown uses, while
						// dumping the slots and closing the rejected socket.
						synchronized(this) {

							// connection not accepted, log diagnostics
							log(LOG_LEVEL_1,"accept fail : " + socketIndex);

							for(int i = 0; i < MAX_PEERS; i++) {

								log(LOG_LEVEL_1,"peer[" + i + "]");

								int spareIndex = peers[i].index;
								log(LOG_LEVEL_1,"peer[" + i + "].mNum " + spareIndex);

								boolean spareInUse = peers[i].inUse;
								log(LOG_LEVEL_1,"peer[" + i + "].mIsUse " + spareInUse);

								boolean spareConnecting = peers[i].connecting;
								log(LOG_LEVEL_1,"peer[" + i + "].mIsConnecting " + spareConnecting);

								BluetoothDevice spareDevice = peers[i].device;

								if( spareDevice == null ) {
									log(LOG_LEVEL_1,"peer[" + i + "].mDevice none");
								}
								else {
									String address = spareDevice.getAddress();
									log(LOG_LEVEL_1,"peer[" + i + "].mDevice " + address);
								}
							}

							// immediately release any resources
							try {
								// A rejected socket is closed and its slot freed; no event is sent
								// for it.
								socket.close();
							} catch (IOException e) {
							}
						}

                        // clean up the device connection
                        if (socketIndex >= 0) {
                            clearConnectWork(socketIndex);
                        }

						// don't add any more
						continue;
					}

                	// connection accepted

					setSocket(socketIndex,socket);
					log(LOG_LEVEL_1,"new peer work : " + socketIndex);

					for(int i = 0; i < MAX_PEERS; i++) {
						log(LOG_LEVEL_1,"peer[" + i + "]");

						int spareIndex = peers[i].index;
						log(LOG_LEVEL_1,"peer[" + i + "].mNum " + spareIndex);

						boolean spareInUse = peers[i].inUse;
						log(LOG_LEVEL_1,"peer[" + i + "].mIsUse " + spareInUse);

						boolean spareConnecting = peers[i].connecting;
						log(LOG_LEVEL_1,"peer[" + i + "].mIsConnecting " + spareConnecting);

						BluetoothDevice spareDevice = peers[i].device;

						if( spareDevice == null) {
							log(LOG_LEVEL_1,"peer[" + i + "].mDevice none");
							continue;
						}
						String address = spareDevice.getAddress();
						log(LOG_LEVEL_1,"peer[" + i + "].mDevice " + address);
					}

                  	// The reader starts before the EVENT_CODE_4 below, so the native side can send
                  	// as soon as it hears of the slot.
                  	execute_P2PThread (socketIndex);
                }

                // Sent with the new slot index on success, or with -1 after a failed accept.
                sendEvent(EVENT_CODE_4, socketIndex);
                // A failed accept ends the loop: shutdown closes the server socket and the field
                // is cleared so listen() can start a new listener.
                if (socket == null) {
                    shutdown();
                    listenThread = null;
                    break;
                }
            }
    	}
    }

    /**
     * Owns one slot's socket: it reads on its own thread, while write runs on whichever thread
     * calls sendSessionData.
     */
    private class P2PThread extends Thread {

        private final int socketIndex;
        private BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public P2PThread(int index1) {
            socketIndex = index1;
            // The socket is taken from the slot when the thread object is built, so setSocket must
            // come before execute_P2PThread.
            socket = getSocket(socketIndex);

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Logger.warn(TAG, "temp sockets not created" + e.getMessage());
            }

            p2pStarted = false;

            inputStream = tmpIn;
            outputStream = tmpOut;

        }

        /**
         * Appends the bytes and sends event code 7 with the slot and byte count while holding
         * dataLock, so JAVA_Recieve sees either none or all of this chunk.
         */
        private void onData(int index, byte[] buf, int len) {
        	synchronized (dataLock)
    		{
            	peers[index].receiveBuffer.write(buf, 0, len);
            	String eventClass = new String("MTFPBluetoothEvent");
            	MTFPEvent event = new MTFPEvent(eventClass, 3);
            	MTFPEvent.IntParameter param = null;

            	param = (event.new IntParameter(EVENT_CODE_7));
                event.setParameter(0, param);

                param = (event.new IntParameter(socketIndex));
                event.setParameter(1, param);

                param = (event.new IntParameter(len));
                event.setParameter(2, param);
                MTFPJNI.notifyEvent(event);
    		}
    	}

        /**
         * Closing the socket makes the blocked read throw IOException, which drives run into its
         * error path and end.
         */
        public void shutdown() {
            Logger.warn(TAG, "shutdown");

            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {}

            // The slot is freed before the reader notices the closed socket. The reader's error
            // path then clears the same slot again.
            clearConnectWork (socketIndex);

            // Clearing the reference lets execute_P2PThread start a new reader for the slot.
            peers[socketIndex].p2pThread = null;
        }

        /**
         * Returns false once shutdown has nulled the socket or when the stream write throws.
         */
        public boolean write(byte[] buffer) {
            try {
                if (socket == null) {
                    return false;
                }
                outputStream.write(buffer);
                return true;
            } catch (IOException e) {
                Logger.warn(TAG, "Exception during write" + e.getMessage());
            }
            return false;
        }

        /**
         * Reads at most 1024 bytes per call; a read returning 0 or -1 raises no event.
         */
        public void run() {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            try {
                while(true) {
                    if(signalEnabled==false) continue;
                    int len = inputStream.read(buffer);
                    if (len >= 0) {
                        if ( len > 0) {
                            onData(socketIndex, buffer, len);
                        }
                    }

                } // end while
            } catch (IOException e) {
                Logger.warn(TAG, "P2P exception");
                // raise a single disconnect event
                synchronized (dataLock) {
                    // CleanUp has closed this link and dropped the slots
                    if (peers == null) {
                        return;
                    }
                    // Only the first failure after a connect sees STATE_CONNECTED: it reports
                    // EVENT_CODE_10 if the adapter is off, otherwise EVENT_CODE_6. Later failures
                    // report EVENT_CODE_8.
                    if (state == STATE_CONNECTED) {
                        // unexpected detection from event, set some state
                        // to prevent this happening again while we are
                        // destroying the connection data
                        if (!adapter.isEnabled()) {
                            // Bluetooth has turned off
                            state = STATE_NONE;
                            sendEvent(EVENT_CODE_10, socketIndex);
                        } else {
                            state = STATE_NONE;
                            sendEvent(EVENT_CODE_6, socketIndex);
                        }
                    } else {
                        // expected event
                        sendEvent(EVENT_CODE_8, socketIndex);
                    }

					// unable to stream, free up this peer's slot
					clearConnectWork(socketIndex);
                }
            }
            Logger.warn(TAG, "P2P end");

			// release this slot's thread so a new one can be started
			synchronized (dataLock) {
				// Runs after both normal and error exits except the early return after CleanUp;
				// clearing p2pThread lets the slot take a new reader.
				peers[socketIndex].p2pThread = null;
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
				}
				socket = null;
			}
		}//run
    }//P2PThread
}//class MTFPBluetooth
