/*
 * Runs Bluetooth RFCOMM sessions over four peer slots and reports progress as events. Discovery
 * fills a bonded list and a discovered list that getDeviceInfo serialises. listen() runs an
 * AcceptThread on a server socket, and connect() reserves a slot and runs a ConnectThread; each
 * link that comes up gets a P2PThread that reads bytes into its slot's receive buffer. Events go
 * to MTFPJNI.notifyEvent as MTFPEvent objects holding an event code and, for link events, the slot
 * index. Slot reservation is guarded by the instance monitor, while receive buffers, p2pThread
 * references and the nulling of peers in CleanUp are guarded by bufferLock.
 */
package jp.co.melvinor.gyakusai6en;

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

class MTFPBluetooth {
	// Debugging
	private static final String TAG = "MTFPBluetooth";

    /**
     * Static, so every instance shares it; setLocalSessionId sets it, listen() uses it as the
     * service record UUID and connect() uses it for the client socket.
     */
    private static UUID sessionUuid;
    private static final String SERVICE_NAME = "BluetoothMTFP";

    private static final int PEER_IDLE = 0;
    private static final int PEER_LISTENING = 1;
    private static final int PEER_CONNECTING = 2;
    private static final int PEER_CONNECTED = 3;
    private static final int PEER_CLOSED = 4;

    private static final int MODE_SERVER = 1;
    private static final int MODE_CLIENT = 2;

	/**
	 * connectionState is one value for the whole object, not one per slot: execute_P2PThread sets
	 * STATE_CONNECTED and a dropped link resets it to STATE_NONE.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final int initialState = 0;
	/**
	 * Fixes the slot array at four entries; allocatePeer returns -1 once all four are reserved.
	 */
	private final int peerCount = 4;
	/**
	 * Each read takes at most 1024 bytes, so one EVENT_RECEIVED never reports more than 1024.
	 */
	private final int readBufferSize = 1024;

	private final int writeBufferSize = 4096;

	// command => module
	private final int EVENT_DEVICE_LIST = 3;
	/**
	 * These codes are the first parameter of every event; EVENT_ACCEPT and EVENT_CONNECT carry the
	 * slot index, or -1 on failure, as the second parameter.
	 */
	private final int EVENT_ACCEPT = 4;
	private final int EVENT_CONNECT = 5;
	private final int EVENT_DISCONNECTED = 6;
	private final int EVENT_RECEIVED = 7;
	private final int EVENT_CLOSED = 8;
	private final int EVENT_DISCONNECTED_ADAPTER_OFF = 10;
	private final int EVENT_ADAPTER_OFF = 11;

	private int connectionState;
	private int retryCount;
	private boolean released;

	/**
	 * When true, AcceptThread refuses each new connection; constructing an AcceptThread resets it
	 * to false.
	 */
	private boolean sessionLocked;    //=false default

	private boolean signalEnabled;    //=trueで初期化

	Activity activity;
	/**
	 * The index into this array is the slot number that appears in events. CleanUp sets it to null
	 * under bufferLock, and reader threads check for that before touching slots.
	 */
	private Peer peers[];
	private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Both lists hold BluetoothDevice objects; getDeviceInfo writes bonded entries before
     * discovered ones, and getDeviceNum adds both sizes.
     */
    private ArrayList bondedDevices = new ArrayList();
    private ArrayList discoveredDevices = new ArrayList();
	/**
	 * Gates the ACTION_FOUND and ACTION_NAME_CHANGED branches of the receiver;
	 * discoverBluetoothDevice sets it and ACTION_DISCOVERY_FINISHED clears it.
	 */
	private boolean discovering ;    //検出中:true
    private AcceptThread acceptThread = null;
    private ConnectThread connectThread = null;

	/**
	 * Accept limit compared with the used-slot count in AcceptThread. Left at 0, every incoming
	 * link is refused, because at least one slot is counted after allocation and 0 < 1.
	 */
	private int maxConnections;

	private ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
    private boolean autoConnect = true;
    volatile private boolean threadReady = false;

    /**
     * Separate from the instance monitor, so a reader thread appending data does not wait on slot
     * allocation.
     */
    private final Object bufferLock = new Object();

	/**
	 * One connection slot. inUse stays set from allocatePeer until clearConnectWork, socket is
	 * filled in after allocation, and receiveBuffer grows until JAVA_Recieve drains it.
	 */
	private final class Peer {
		int peerNum = 0;
		boolean inUse = false;
		boolean connecting = false;
		BluetoothDevice device = null;
		BluetoothSocket socket = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
		P2PThread p2pThread;
	}

	private final class P2PThread extends Thread {
		private BluetoothSocket socket = null;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		private final int peerIndex;

		/**
		 * Takes the socket already stored in the slot, so setPeerSocket must run before
		 * execute_P2PThread. If getting a stream throws, that stream stays null.
		 */
		public P2PThread(int peerNum) {
			peerIndex = peerNum;
			socket = getPeerSocket(peerNum);
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}
			threadReady = false;
			inputStream = tmpIn;
			outputStream = tmpOut;
		}

		/**
		 * Does the same as the body of the read loop: appends under bufferLock, then sends a
		 * three-parameter event of EVENT_RECEIVED, slot and byte count.
		 */
		private void appendPeerData(int peerNum, byte[] bytes, int length) {
			synchronized (bufferLock) {
				peers[peerNum].receiveBuffer.write(bytes, 0, length);
				MTFPEvent sendEvent = new MTFPEvent("MTFPBluetoothEvent", 3);
				MTFPEvent.IntegerParameter message = sendEvent.new IntegerParameter(EVENT_RECEIVED);
				sendEvent.setParameter(0, message);
				MTFPEvent.IntegerParameter peer = sendEvent.new IntegerParameter(peerIndex);
				sendEvent.setParameter(1, peer);
				MTFPEvent.IntegerParameter size = sendEvent.new IntegerParameter(length);
				sendEvent.setParameter(2, size);
				MTFPJNI.notifyEvent(sendEvent);
			}
		}

		/**
		 * Closing the socket makes the blocked read in run() throw, so run()'s catch then also
		 * sends a close event and clears the slot. Here the slot and the p2pThread reference are
		 * cleared directly as well.
		 */
		public final void closePeer() {
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e) {
			}
			clearConnectWork(this.peerIndex);
			peers[this.peerIndex].p2pThread = null;
		}

		/**
		 * Writes the whole array; returns false when the socket has been nulled by closePeer or by
		 * the end of run(), or when the write throws.
		 */
		public final boolean sendData(byte[] bytes) {
			try {
				if (this.socket != null) {
					this.outputStream.write(bytes);
					return true;
				}
			} catch (IOException e) {
			}
			return false;
		}

		@Override
		public void run() {
            // The buffer is reused on every read; only the first readSize bytes of each read are
            // copied.
            byte[] buffer = new byte[readBufferSize];

			while (true) {
                try {
                    // Blocks until bytes arrive or the socket fails or is closed; a failure or
                    // close leaves the loop through the catch.
                    int readSize = this.inputStream.read(buffer);
                    if(readSize > 0) {
                        int localPeerIndex = this.peerIndex;
                        // Buffer append and event happen under one lock, so JAVA_Recieve never
                        // sees the event without its bytes. Example: 300 bytes arrive on slot 1,
                        // the buffer grows by 300 and the event carries 7, 1, 300.
                        synchronized (bufferLock) {
                            peers[localPeerIndex].receiveBuffer.write(buffer, 0, readSize);
                            MTFPEvent sendEvent = new MTFPEvent("MTFPBluetoothEvent", 3);
                            MTFPEvent.IntegerParameter message = sendEvent.new IntegerParameter(EVENT_RECEIVED);
                            sendEvent.setParameter(0, message);
                            MTFPEvent.IntegerParameter peer = sendEvent.new IntegerParameter(peerIndex);
                            sendEvent.setParameter(1, peer);
                            MTFPEvent.IntegerParameter size = sendEvent.new IntegerParameter(readSize);
                            sendEvent.setParameter(2, size);
                            MTFPJNI.notifyEvent(sendEvent);
                        }
                    }
                } catch (IOException err) {
                    synchronized (bufferLock) {
                        // CleanUp has closed this link and released the slots
                        if (peers == null) {
                            break;
                        }
                        // The STATE_CONNECTED check tells a link that dropped while connected
                        // (EVENT_DISCONNECTED_ADAPTER_OFF when the adapter is off,
                        // EVENT_DISCONNECTED otherwise) apart from one that ends in any other
                        // state (EVENT_CLOSED).
                        if(connectionState==STATE_CONNECTED){
                            if(!bluetoothAdapter.isEnabled()){
                                connectionState = STATE_NONE;
                                notifyPairEvent(EVENT_DISCONNECTED_ADAPTER_OFF, this.peerIndex);
                            }else{
                                connectionState = STATE_NONE;
                                notifyPairEvent(EVENT_DISCONNECTED, this.peerIndex);
                            }
                        }else{
                            notifyPairEvent(EVENT_CLOSED, this.peerIndex);
                        }
                        // Frees the slot so allocatePeer can hand it out again; the receive buffer
                        // is left as is.
                        clearConnectWork(this.peerIndex);
                    }
                    // The thread keeps its own socket reference, separate from the slot field that
                    // clearConnectWork nulls, so this closes it through that reference.
                    synchronized (bufferLock) {
                        peers[this.peerIndex].p2pThread = null;
                        try {
                            if (this.socket != null) {
                                this.socket.close();
                            }
                        } catch (IOException ex) {
                        }
                        this.socket = null;
                    }
                    break;
                }
            }
		}

	}

	private final class ConnectThread extends Thread {
		int peerIndex = 0;
		int retries = 0;
		BluetoothSocket socket;
		
		/**
		 * Discovery is cancelled on the calling thread before the connect starts, since the
		 * platform advises not to connect while a scan runs.
		 */
		public ConnectThread(int peerNum) {
			peerIndex = peerNum;
			bluetoothAdapter.cancelDiscovery();
		}

		@Override
		public void run() {
			// connect() stored this socket in the slot before starting the thread.
			socket = getPeerSocket(peerIndex);
			try{
				// Blocks until the link is up or fails; on success the reader thread starts and
				// the event reports the slot number.
				socket.connect();
				execute_P2PThread(peerIndex);
			}catch(IOException err) {
				err.getMessage();
				try{
					socket.close();
				}catch(IOException ex){}
				clearConnectWork(peerIndex);
				// peerIndex is set to -1 so the EVENT_CONNECT event below reports a failed connect;
				// on success it carries the slot number.
				peerIndex = -1;
			}
			// Cleared before the event is sent, so a caller reacting to EVENT_CONNECT can start a
			// new connect().
			connectThread = null;
			notifyPairEvent(EVENT_CONNECT, peerIndex);
		}
	}

	/**
	 * Returns null when the device has no Bluetooth adapter.
	 */
	public String getBluetoothLocalAddress() {
		String address = null;

		if (bluetoothAdapter != null) {
            address = bluetoothAdapter.getAddress();
        }

		return address;
	}

	/*
	 * data : device info buffer.
	 * <int : number of address, String : Address, int : number of name, String : Name, ...>
	 */
	public synchronized int getDeviceInfo(Object data) {
		int ret = 0;
		// The caller passes a ByteBuffer with room for every record; native byte order makes the
		// length ints readable by native code. The result is the value of the second getDevice
		// call, which is 0.
		ByteBuffer buffer = (ByteBuffer)data;
		buffer.order(ByteOrder.nativeOrder());

		ret = getDevice(buffer, bondedDevices);

		ret = getDevice(buffer, discoveredDevices);

		return ret;
	}

	/**
	 * Writes one record per device: int length and address bytes, then int length and name bytes,
	 * or the address again when the name is null. Example: address "00:11:22:33:44:55" (17 bytes)
	 * with name "Phone" gives 4+17+4+5 = 30 bytes. An exception skips the rest of that device's
	 * record, and the loop goes on to the next device.
	 */
	public int getDevice(ByteBuffer buffer, ArrayList devices) {
		int ret = 0;

		for(int i=0; i<devices.size(); i++){
			BluetoothDevice device = (BluetoothDevice) devices.get(i);
			try {
				String address = device.getAddress();
				String name = device.getName();
				int addSize = address.length();
				int nameSize;

				// Each length field counts the UTF-8 bytes that follow it; addresses are ASCII.
				buffer.putInt(address.length());
				buffer.put(address.getBytes("UTF-8"));

				if (name != null) {
					byte[] nameBytes = name.getBytes("UTF-8");
					nameSize = nameBytes.length;
					// The name is cut to 48 bytes, at the start of a character.
					if(nameSize>48){
						nameSize = 48;
						// Steps back over UTF-8 continuation bytes (10xxxxxx). For a 60-byte name
						// where byte 48 continues a three-byte character that starts at byte 47,
						// nameSize ends at 47. nameBytes[48] exists because the name is longer
						// than 48 bytes.
						while ((nameBytes[nameSize] & 0xC0) == 0x80) {
							nameSize--;
						}
					}
					buffer.putInt(nameSize);
					buffer.put(nameBytes, 0, nameSize);
				} else {
					// device name is null
					buffer.putInt(addSize);
					buffer.put(address.getBytes("UTF-8"));
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * True only when a default adapter was found in the constructor.
	 */
	public boolean init() {

		boolean isStarted = false;

		if(bluetoothAdapter != null){
			isStarted = true;
		}
		
		return isStarted;
	}

	public void setSignal(boolean enable) {
		synchronized(this) {
			signalEnabled = enable;
		}
	}

	/**
	 * peerNum must be 0 to 3; returns null while the slot is free.
	 */
	public synchronized String getConnectAddress(int peerNum) {
		String address = null;

		if(peers[peerNum].inUse == true) {
			address = peers[peerNum].device.getAddress();
		}

		return address;
	}

	/**
	 * Dereferences bluetoothAdapter, so it needs init() to have returned true. When Bluetooth is
	 * off, the user is asked to enable it and the answer arrives later as an activity result with
	 * MTFPJNI.REQUEST_ENABLE_BT.
	 */
	public boolean start() {
		// Bluetoothが有効かどうかをチェック
		// BluetoothがOFFの場合は、アクティビティ内でONに出来るようIntentを発行する。
		// このメソッドは戻り値でBluetoothの有効化状態を返却する
		if (!bluetoothAdapter.isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(intent, MTFPJNI.REQUEST_ENABLE_BT);
			return false;
		}
		// OKの場合はtrueを返す
		return true;
	}

	/**
	 * Takes the first free slot. It is synchronized so that the accept thread and a connect call
	 * never reserve the same slot. Example: with slots 0 and 1 in use it returns 2; with all four
	 * in use the loop ends at 4 and -1 is returned.
	 */
	private synchronized int allocatePeer(BluetoothDevice device) {
		int index = 0;

		for (index = 0; index < peerCount; index++) {
			if (peers[index].inUse == false) {
				peers[index].inUse = true;
				peers[index].device = device;
				break;
			}
		}
		if (index >= peerCount) {
			index = -1;
		}
		return index;
	}

    private synchronized void setPeerSocket(int peerNum, BluetoothSocket socket) {
    	peers[peerNum].socket = socket;
    }

    private synchronized BluetoothSocket getPeerSocket(int peerNum) {
    	BluetoothSocket socket;
    	socket = peers[peerNum].socket;
    	return socket;
    }


    // 以降、セッション系メソッド
    /**
     * クライアント処理
     */
    public int connect(String address) {
    	// 検出した機器の中でアドレスと一致する機器が選択されているか
    	boolean foundDevice = false;
    	int peerIndex;
    	int ret = -1;

    	// 再検出したデバイスを検索
    	BluetoothDevice device = null;
    	// Discovered devices are searched first and bonded devices second; addresses must match
    	// exactly as strings.
    	for(int i=0;i<discoveredDevices.size();i++){
    		device = (BluetoothDevice) discoveredDevices.get(i);
    		if (device.getAddress().equals(address)){
    			foundDevice = true;
    			break;
    		}
    	}
    	// ペアリングデバイスを検索
    	if (foundDevice == false){
	    	for(int i=0;i<bondedDevices.size();i++){
	    		device = (BluetoothDevice) bondedDevices.get(i);
	    		if (device.getAddress().equals(address)){
	    			foundDevice = true;
	    			break;
	    		}
	    	}
    	}
    	
        // Try to connect to match the specified device
    	if (device != null && foundDevice == true) {

    		// Only one outgoing attempt runs at a time; while connectThread is set, -1 is returned
    		// without reserving a slot.
    		if(connectThread == null){
		    	// Get a BluetoothSocket for connection
		    	peerIndex = allocatePeer(device);
		    	if (peerIndex<0) {
		    		return ret;
		    	}

		    	BluetoothSocket localSocket = null;
		    	try {
		            // On failure the reserved slot is freed again before returning -1.
		            localSocket = device.createInsecureRfcommSocketToServiceRecord(sessionUuid);
		        } catch (IOException ex) {
		        	clearConnectWork(peerIndex);
		            return ret;
		        }
		    	setPeerSocket(peerIndex, localSocket);
		        // Start the thread to connect with the given device
		        connectThread = new ConnectThread(peerIndex);
		        connectThread.start();
		        // 1 means the attempt has started; the outcome comes later as EVENT_CONNECT with
		        // the slot or -1.
		        ret = 1;
    		}
    	}
        return ret;
    }

    /**
     * Returns false when the slot has no reader thread. The reference is read under bufferLock
     * because the reader may clear it at the same time.
     */
    public boolean close(int index) {
    	boolean ret = false;

    	if (peers[index].p2pThread == null) {
    		return ret;
    	}
    	ret = true;
    	P2PThread peerThread;
    	synchronized(bufferLock) {
    		peerThread = peers[index].p2pThread;
    	}
    	if(peerThread!=null){
    		peerThread.closePeer();
    	}
    	return ret;
    }

    /**
     * Stops the listener first so no new link takes a slot, then closes every slot's link.
     */
    public void releaseSession(){
    	released = true;
    	listen_close();
    	for (int index = 0; index < peerCount; index++) {
    		close(index);
    	}
    }

    /**
     * Frees one slot but leaves receiveBuffer and p2pThread untouched.
     */
    public synchronized void clearConnectWork(int peerIndex) {
    	peers[peerIndex].inUse = false;
    	peers[peerIndex].connecting = false;
		peers[peerIndex].socket = null;
		peers[peerIndex].device = null;
    }

    public synchronized void clearConnectWork() {
    	int peerIndex = 0;
		for (peerIndex = 0; peerIndex < peerCount; peerIndex++) {
			peers[peerIndex].inUse = false;
			peers[peerIndex].connecting = false;
			peers[peerIndex].socket = null;
			peers[peerIndex].device = null;
		}
    }

	/**
	 * Links are closed before peers is nulled, so each reader's catch either finishes its cleanup
	 * or, finding peers null, exits. No slot method may be called after this. The receiver
	 * registered in the constructor is unregistered here.
	 */
	public void CleanUp() {
		releaseSession();
		synchronized (bufferLock) {
			peers = null;
		}
		activity.unregisterReceiver(receiver);
	}

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed string.
     */
    public void setLocalSessionId(String uuid) {
    	sessionUuid = UUID.fromString(uuid);
    }
    
    /**
     * Read by AcceptThread on each accepted connection, so it applies from the next incoming link
     * on.
     */
    public void setSessionLock(boolean lock) {
    	sessionLocked = lock;
    }

    public int sendSessionData(int peerIndex, byte[] data) {
    	int ret = -1;
    	P2PThread threads;
    	// Returns -1 when the slot has no link or the write fails, and 0 once the data is written
    	// to the socket.
    	if (peers[peerIndex].p2pThread == null) {
    		return ret;
    	}
    	synchronized(bufferLock){
    		threads = peers[peerIndex].p2pThread;
    	}
    	// The write runs outside bufferLock, so a slow write does not hold up the reader or
    	// JAVA_Recieve.
    	if (threads != null && threads.sendData(data)) {
    		ret = 0;
    	}
    	return ret;
    }

    /**
     * Equals the number of records getDeviceInfo writes when no record fails.
     */
    public int getDeviceNum() {
    	int ret = 0;
    	if(bondedDevices!=null){
    		ret = bondedDevices.size();
    	}
    	if(discoveredDevices!=null) {
    		ret = ret + discoveredDevices.size();
    	}
    	return ret;
    }

    /**
     * Starts a reader only when the slot has none, and sets connectionState for the whole object.
     */
    public void execute_P2PThread(int threadNum){
		if(peers[threadNum].p2pThread == null){
			peers[threadNum].p2pThread = new P2PThread(threadNum);
			peers[threadNum].p2pThread.start();
			connectionState = STATE_CONNECTED;
		}
    }

    private synchronized int countUsedPeers() {
		int index = 0;
		int count = 0;

		for (index = 0; index < peerCount; index++) {
			if (peers[index].inUse == true) {
				count++;
			}
		}
		return count;
    }

    /**
     * サーバ処理（接続待ち受け・接続）
     */
    public int listen(){
    	// Returns 1 when a listener starts, and -1 when the server socket cannot be opened or a
    	// listener is already running.
    	int ret = -1;
    	BluetoothServerSocket acceptServerSocket = null;
    	
    	try {
            // A new server socket is opened before acceptThread is checked; when a listener
            // already runs this returns -1 and closes the new socket.
            acceptServerSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, sessionUuid);
        } catch (IOException ex) {
            return ret;
        }

    	if(acceptThread == null){
			// アクセプトスレッドのインスタンスを生成し、これを開始する
    		acceptThread = new AcceptThread(acceptServerSocket);
    		acceptThread.start();
    		ret = 1;
    	} else {
    		try {
    			acceptServerSocket.close();
    		} catch (IOException ex) {
    		}
    	}
    	return ret;
    }

	/**
	 * cancel() closes the server socket; the blocked accept then throws, the thread sees stopped
	 * and exits, clearing acceptThread.
	 */
	public void listen_close() {
		if(acceptThread != null){
			acceptThread.cancel();
		}
	}

	private final class AcceptThread extends Thread {
		private BluetoothServerSocket serverSocket;
		private volatile boolean stopped = false;
		int peerSlot;

        /**
         * A new listener always starts unlocked.
         */
        public AcceptThread(BluetoothServerSocket accept) {
            serverSocket = accept;
            sessionLocked = false;
        }


        /**
         * stopped is volatile so the accept loop sees it after accept() returns.
         */
        public final synchronized void cancel() {
        	stopped = true;
        	if (serverSocket != null) {
    			try {
    				serverSocket.close();
    			} catch (IOException e) {
    			}
        	}
        }

        @Override
        public void run() {
        	BluetoothSocket localSocket = null;
        	while(true){
	            try {
					// Blocks until a peer connects; a failure becomes a null socket and slot -1.
					localSocket = serverSocket.accept();
				} catch (IOException e) {
					localSocket = null;
					peerSlot = -1;
				}

	        	// Checked after accept, so a socket accepted during cancel is closed rather than
	        	// used.
	        	if(stopped == true){
	        		if (localSocket != null) {
	        			try{
	        				localSocket.close();
	        			}catch(IOException ex){
	        			}
	        		}
        			acceptThread = null;
	        		return;
	        	}

				if(localSocket != null) {
	            	// The slot is reserved before the limit check, so the count below includes
	            	// this connection.
	            	peerSlot = allocatePeer(localSocket.getRemoteDevice());

	                int used = countUsedPeers();
	                // A connection is refused when the session is locked, when no slot was free,
	                // or when the used-slot count (this slot included) exceeds
	                // maxConnections. With maxConnections 1 the first peer is accepted
	                // (1 used) and a second is refused (2 used).
	                if((sessionLocked==true) || (maxConnections<used)||(peerSlot<0)){
	                	try{
	                		localSocket.close();
	                	}catch(IOException ex){
	                	}
	                	// 割り当て済みのスロットのみ解放する
	                	if (peerSlot >= 0) {
	                		clearConnectWork(peerSlot);
	                	}
                		// A refused peer produces no event, and the listener keeps accepting.
                		continue;
	                }

	                setPeerSocket(peerSlot, localSocket);

	                execute_P2PThread(peerSlot);
	            }
				// Reports the slot after a successful accept, or -1 after a failed one.
				notifyPairEvent(EVENT_ACCEPT, peerSlot);
				// A failed accept leaves the server socket unusable, so the listener ends.
				if (localSocket == null) {
					cancel();
					acceptThread = null;
					return;
				}

        	}
        }
    }

	/**
	 * Two parameters: the event code and the slot index, or -1.
	 */
	private static void notifyPairEvent(int state, int peer) {

		MTFPEvent sendEvent = new MTFPEvent("MTFPBluetoothEvent", 2);
		MTFPEvent.IntegerParameter message = sendEvent.new IntegerParameter(state);
		sendEvent.setParameter(0, message);
		MTFPEvent.IntegerParameter value = sendEvent.new IntegerParameter(peer);
		sendEvent.setParameter(1, value);

		MTFPJNI.notifyEvent(sendEvent);
	}

    /**
     * Copies all buffered bytes into the caller's ByteBuffer, returns how many were copied, then
     * empties the buffer. Example: reads of 300 and 200 bytes before a drain give 500 copied and
     * 500 returned. Holding bufferLock keeps a new chunk from landing between copy and reset.
     */
    public int JAVA_Recieve(int peerNum, Object object) {
        int remaining = 0;
        synchronized (bufferLock) {
            ByteBuffer buffer = (ByteBuffer)object;
            buffer.order(ByteOrder.nativeOrder());

            buffer.put(peers[peerNum].receiveBuffer.toByteArray());
            remaining = peers[peerNum].receiveBuffer.size();
            peers[peerNum].receiveBuffer.reset();
        }
        return remaining;
    }

	/**
	 * One parameter only: the event code.
	 */
	private static void notifyStateEvent(int state) {

		MTFPEvent sendEvent = new MTFPEvent("MTFPBluetoothEvent", 1);
		MTFPEvent.IntegerParameter message = sendEvent.new IntegerParameter(state);
		sendEvent.setParameter(0, message);

		MTFPJNI.notifyEvent(sendEvent);
	}

	/**
	 * onReceive synchronizes on the receiver object, not on MTFPBluetooth.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		synchronized public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			BluetoothDevice device;

			// Bluetoothのステータスが変わった場合
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				Bundle extras = intent.getExtras();
				int newState = extras.getInt(BluetoothAdapter.EXTRA_STATE);
				int oldState = extras.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);

				// Bluetoothが使用できなくなった
				if(newState == BluetoothAdapter.STATE_OFF && oldState ==BluetoothAdapter.STATE_TURNING_OFF ){

					notifyStateEvent(EVENT_ADAPTER_OFF);

				}

			}else if( BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action) ) {

			// Bluetoothの端末サーチを開始した場合
			}else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Bluetoothの端末が見つかった場合
				if(discovering){
					// 見つかったデバイスの情報を取得
	                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                // A device already in either list is not added again, so bonded devices seen
	                // during the scan are not listed twice.
	                if(containsDevice(device, discoveredDevices)==false &&
	                		containsDevice(device, bondedDevices)==false) {
	                	discoveredDevices.add(device);
	                }
				}
			}else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				if(discovering){
					// 見つかったデバイスの情報を取得
	                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                if(containsDevice(device, discoveredDevices)==false &&
	                		containsDevice(device, bondedDevices)==false) {
	                	discoveredDevices.add(device);
	                }
				}
			}else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// Bluetoothの端末サーチが終了した場合
				discovering = false;
				// The end of a scan is announced with EVENT_DEVICE_LIST, after which getDeviceNum
				// and getDeviceInfo return the full lists.
				notifyStateEvent(EVENT_DEVICE_LIST);
			}else if (BluetoothDevice.ACTION_UUID.equals(action)) {
			// Bluetoothのデバイスに関するサービス検索が終了した場合
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
			}

		}
	};

	/*********************************************************
	 * デバイス検出処理
	 *********************************************************/
	public void discoverBluetoothDevice(){
		// Set before the scan starts so that ACTION_FOUND broadcasts during the scan are recorded.
		discovering = true;

		bondedDevices.clear();
		discoveredDevices.clear();
		// ペアリング済みのデバイス一覧を取得
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

		if(devices.size() > 0){
		// ペアリング済みのデバイスが存在する場合は、一覧に追加
			for (BluetoothDevice device : devices) {
				bondedDevices.add(device);
			}
		}
		// startDiscovery returns at once; results arrive through the receiver.
		bluetoothAdapter.startDiscovery();
		// EVENT_DEVICE_LIST is also sent when discovery finishes, so the caller gets the same event
		// for the bonded list and for the end of a scan.
		notifyStateEvent(EVENT_DEVICE_LIST);
	}

	public void ensureBluetoothDiscoverable(int maxConnNum) {
		// maxConnNum is kept as the accept limit used in AcceptThread; the request itself passes
		// 0 as the discoverable duration.
		maxConnections = maxConnNum;
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
		activity.startActivityForResult(intent, MTFPJNI.REQUEST_ENABLE_DISCOVERABLE);
	}

	/**
	 * Appends without clearing, so a second call adds each bonded device again.
	 */
	private void addBondedDevices() {
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

		if(devices.size() > 0){
			for (BluetoothDevice device : devices) {
				bondedDevices.add(device);
			}
		}
	}

	/**
	 * Linear scan using BluetoothDevice.equals; data must be non-null.
	 */
	private static boolean containsDevice(BluetoothDevice data, ArrayList list) {
		boolean retContainsDevice = false;

		for(int i = 0;i<list.size();i++){
			if (data.equals((BluetoothDevice)list.get(i)) ){
				retContainsDevice = true;
				break;
			}
		}
		return retContainsDevice;
	}

    private void logMessage(int module, String message) {
    }

	/**
	 * Reserves slots the same way as allocatePeer: first free slot, or -1 when all four are in
	 * use.
	 */
	private synchronized int allocatePeerSlot(BluetoothDevice device) {
		int index = 0;

		for (index = 0; index < peerCount; index++) {
			if (this.peers[index].inUse == false) {
				peers[index].inUse = true;
				peers[index].device = device;
				break;
			}
		}
		if (index >= peerCount) {
			index = -1;
		}
		return index;
	}

	/**
	 * Registers the receiver for four actions, which CleanUp later unregisters, then creates slots
	 * numbered 0 to 3.
	 */
	public MTFPBluetooth(Activity act){
		activity = act;

		discovering = false;
		released = false;
		sessionLocked = false;
		signalEnabled = true;
		// getDefaultAdapter returns null on hardware without Bluetooth, and init() reports that
		// case as false.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		IntentFilter filter = new IntentFilter();
		// Bluetoothの状態（状況の状態、他の状態）
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// Bluetoothデバイスを見つけた時
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		// 端末名が変化した場合
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);

		// Bluetoothのサービス検索が終了したことを通知する
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// アクションレシーバを登録する
		activity.registerReceiver(receiver, filter);

		peers = new Peer[peerCount];
		for (int i = 0; i < peerCount; i++) {
			peers[i] = new Peer();
			peers[i].peerNum = i;
		}
	}

}
