/*
 * Runs one HTTP request at a time for the native side on a worker thread and hands the response
 * over in steps. Each step is announced by an event named EN_00 that carries this client's id. sR
 * starts RequestThread, which connects, records the code, Content-Length and Location, sends
 * STATUS_OK and pauses; the native side reads them with gRH and gLU, then calls sFC to resume. The
 * body is then gathered in chunks of at most 5120 bytes: each full chunk sends STATUS_DATA and
 * pauses again until gRB copies it out and sFC is called, and the remainder ends with STATUS_END.
 * The state field, shared by both threads, carries the pause: 1 holds the worker, 2 lets it read
 * on.
 */
package jp.co.melvinor.gyakusai6en;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

class MTFPHttpClient {
	Object lock = new Object();
	MTFPEvent event;
	private final static String TAG = "MTFPHttpClient";
	private final static String eventName = "EN_00";
	private final int modeGet   = 0;
	private final int modePost  = 1;
	private final int modePut   = 2;
	private final int modeDelete= 3;
	
	// slot 0 of an event: the headers, a full buffer, the end of the body, or an error
	private final int STATUS_OK    = 0;
	private final int STATUS_DATA  = 1;
	private final int STATUS_END   = 2;
	private final int STATUS_ERROR = 3;
	// slot 2 of an error event
	private final int ERROR_IO      = 2;
	private final int ERROR_TIMEOUT = 3;
	private Context context  = null;
	private String  requestHeader = null;
	private String  requestBody   = null;
	private byte[]  requestData   = null;
	private String  proxyAddress  = null;
	private int     requestMethod = 0;
	private int     proxyFlags    = 0;
	private int     followRedirects = 0;
	private int     clientId;
	private String  cookie        = null;
	private byte[]  requestBytes = null;
	private int     requestBytesLength = 0;
	
	private RequestThread worker = null;
	
	/**
	 * 0 before any response, 1 while the worker waits for the native side, 2 after sFC; volatile
	 * so the worker's polling loop sees the write made by sFC on another thread.
	 */
	private volatile int state = 0;
	private int started = 0;
	
	/**
	 * Used for both the connect and read timeouts. A timeout while connecting or waiting for
	 * headers reports ERROR_TIMEOUT, but one while reading the body is caught inside readStream
	 * and reports ERROR_IO.
	 */
	private final int CONNECT_TIMEOUT_MS = 60 * 1000;
	private final int BUFFER_SIZE = 1024;
	/**
	 * readStream never lets a chunk exceed this, so a destination of 4 + 5120 = 5124 bytes holds
	 * anything gRB copies.
	 */
	private final int MAX_RESPONSE_SIZE = 5 * 1024;
	
	/**
	 * Written by the worker before STATUS_OK and read by gRH and gLU after it.
	 */
	private int responseCode;
	private int contentLength;
	private String location      = null;
	private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
	
	public MTFPHttpClient(Context appContext, int id) {
		context         = appContext;

		state = 0;
		clientId = id;
	}
	/**
	 * Takes the lock so the pause is set in the same block as the header fields in run; the worker
	 * then holds in awaitContinue until sFC.
	 */
	private void finish(){
		synchronized (lock) {
			state = 1;
		}
	}
	private void notifyError(int error){
		// Error event with three slots: slot 0 is STATUS_ERROR, slot 1 is the client id, slot 2 is
		// the error code.
		event = new MTFPEvent(new String(eventName), 3);
		event.setParameter(0, event.new IntegerParameter(STATUS_ERROR));
		event.setParameter(1, event.new IntegerParameter(clientId));
		event.setParameter(2, event.new IntegerParameter(error));
		MTFPJNI.notifyEvent(event);
	}
	/**
	 * Two-slot event: slot 0 the status, slot 1 the client id.
	 */
	private void notifyStatus(int status){
		event = new MTFPEvent(new String(eventName), 2);
		event.setParameter(0, event.new IntegerParameter(status));
		event.setParameter(1, event.new IntegerParameter(clientId));
		MTFPJNI.notifyEvent(event);
	}
	private boolean isFinished() {
		if ( state == 1 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Closes the worker's connection and streams and drops it so the next sR can start a fresh
	 * request. A worker paused in awaitContinue then finds a null stream and ends with ERROR_IO.
	 */
	public void CU() {
		if ( worker != null ) {
			worker.disconnect();
			worker = null;
		}
	}
	/**
	 * Writes the Location bytes at the buffer's current position, not at offset 0. Returns -1 when
	 * there is no Location or the bytes don't fit, so size the buffer from the return of gRH.
	 */
	public int gLU(Object address) {
		int ret = -1;
		ByteBuffer dst = (ByteBuffer) address;
		dst.order(ByteOrder.nativeOrder());
		try {
			byte[] receiveBytes = location.getBytes("UTF-8");
			dst.put(receiveBytes);
			ret = 0;
		} catch (Exception e) {
		}
		return ret;
	}
	/**
	 * Buffer layout: a 4-byte native-order length at offset 0, then the body bytes from offset 4.
	 * For example, a 10-byte body needs 14 bytes. The body is cleared after copying, so each byte
	 * is handed out once; the worker's writes wait while the copy and the clear run.
	 */
	public int gRB(Object address) {
		int ret = 0;
		ByteBuffer dst = (ByteBuffer) address;
		dst.order(ByteOrder.nativeOrder());
		try {
			synchronized (responseBuffer) {
				final byte [] responseBytes = responseBuffer.toByteArray();
				dst.putInt(0, responseBytes.length);
				dst.position(Integer.SIZE/Byte.SIZE);
				dst.put(responseBytes);
				responseBuffer.reset();
			}
		} catch ( Exception e ) {
			e.getMessage();
			ret = -1;
		}
		return ret;
	}
	/**
	 * Writes the response code at offset 0 and the Content-Length at offset 4, both native order.
	 * Returns the Location's length in UTF-8 bytes, as gLU writes it, or 0 when there is none.
	 */
	public int gRH(Object address) {
		int locationLength = 0;
		ByteBuffer dst = (ByteBuffer) address;
		dst.order(ByteOrder.nativeOrder());
		dst.putInt(0, responseCode);
		dst.putInt(Integer.SIZE/Byte.SIZE, contentLength);
		if ( location != null ) {
			locationLength = location.getBytes(StandardCharsets.UTF_8).length;
		}
		return locationLength;
	}
	public void sC(String cookie) {
		this.cookie = cookie;
	}
	/**
	 * Keeps its own copy of the first size bytes; a size larger than the array throws.
	 */
	public void sC(byte[] requestData, int size) {
		requestBytes = new byte[size];
		System.arraycopy(requestData, 0, requestBytes, 0, size);
		requestBytesLength = size;
	}
	/**
	 * Resumes a worker paused after the headers or a full chunk, so call it only after gRH or gRB
	 * has taken what that event announced.
	 */
	public void sFC() {
		state = 2;
	}
	/**
	 * While a worker exists, including one whose request has ended, this only sets started; CU
	 * must clear it first. The constructor copies data, so the caller may reuse its array.
	 */
	public void sR(String url, int method, String header, byte[] data, int size) {
		started = 1;
		if (worker == null) {
			responseBuffer.reset();
			worker = new RequestThread(url, method, header, data, size);
			worker.start();
		}
	}
	public void sR(String url, String header, String body, int size) {
		started = 1;
		if (worker == null) {
			responseBuffer.reset();
		}
	}
	/**
	 * A null proxy means a direct connection, and any nonzero redirects makes the connection
	 * follow redirects. The worker reads these when it runs, so set them before sR.
	 */
	public void sSF(String proxy, int redirects, int flags) {
		proxyAddress = proxy;
		followRedirects = redirects;
		proxyFlags = flags;
	}
	public void setRequestBody(String body) {
		requestBody = body;
	}
	public void setRequestHeader(String header) {
		requestHeader = header;
	}
	final class RequestThread extends Thread {
		String url = null;
		URL javaUrl = null;
		URLConnection connection = null;
		HttpURLConnection httpConnection = null;
		HttpsURLConnection httpsConnection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		/**
		 * Writes the request into the outer client's fields and zeroes responseCode, which the
		 * error path in run uses to tell whether a status line arrived.
		 */
		public RequestThread(String url, int method, String header, byte[] data, int size) {
			this.url = url;
			requestHeader = header;
			requestMethod = method;
			requestData = new byte[size];
			System.arraycopy(data, 0, requestData, 0, size);
			responseCode  = 0;
			contentLength = 0;
		}

		private static void closeQuietly(Closeable closeable) {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (IOException e) {
			}
		}
		/**
		 * Each read is limited so the total stays near the cap. For example, with 4608 bytes
		 * stored, readable becomes 5120 - 4608 = 512. End of stream reports STATUS_END, and an
		 * IOException reports ERROR_IO.
		 */
		private void readStream(InputStream stream) {
			int readable = BUFFER_SIZE;
			int readed = 0;
			try {
				// First holds here until the native side has taken the headers.
				awaitContinue();
				while ((readed = stream.read(buffer, 0, readable)) >= 0) {
					responseBuffer.write(buffer, 0, readed);
					if (responseBuffer.size() >= (MAX_RESPONSE_SIZE)) {
						finish();
						notifyStatus(STATUS_DATA);
						awaitContinue();
					} else {
						readable = MAX_RESPONSE_SIZE - responseBuffer.size();
						if (readable > BUFFER_SIZE) {
							readable = BUFFER_SIZE;
						}
					}
				}
				// Bytes under the cap still in the buffer go with this final event.
				notifyStatus(STATUS_END);
			} catch (IOException e) {
				e.getMessage();
				notifyError(ERROR_IO);
			}
		}
		/**
		 * Reading pauses after the headers and after each full buffer (state 1) until the native
		 * side has taken them and calls sFC; a CU meanwhile closes the stream and ends the read.
		 */
		private void awaitContinue() throws IOException {
			while (isFinished()) {
				if (inputStream == null) {
					throw new IOException("disconnected while paused");
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}
		private void applyRequestHeaders() {
			if (requestHeader != null) {
				int posSep = 0;
				final String separator = ": ";
				final String eol = "\r\n";
				String headers[] = requestHeader.split(eol);
				for (int i = 0; i < headers.length; i++) {
					posSep = headers[i].indexOf(separator, 0);
					if (posSep >= 0) {
						String key   = headers[i].substring(0, posSep);
						String value = headers[i].substring(posSep + separator.length());
						httpConnection.setRequestProperty(key, value);
					}
				}
			}
		}

		/**
		 * Runs both from CU on the caller's thread and from the finally in run, so each step
		 * tolerates a field that is already null.
		 */
		public final void disconnect() {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			closeQuietly(outputStream);
			outputStream = null;
			closeQuietly(inputStream);
			inputStream  = null;
		}
		@Override
		public final void run() {
			try {
				javaUrl = new URL(url);
				// The proxy is "host" or "host:port". The port defaults to 8080, and a non-numeric
				// port fails the request with an error event.
				if(proxyAddress != null) {
					String delimiter = ":";
					String []deviidedAddress = proxyAddress.split(delimiter);
					String address = deviidedAddress[0];
					int port;
					if(deviidedAddress.length >= 2){
						try {
							port = Integer.parseInt(deviidedAddress[1]);
						} catch (NumberFormatException e) {
							throw new IOException(e);
						}
					}else{
						port = 8080;
					}
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address, port));
					connection = javaUrl.openConnection(proxy);
				} else {
					connection = javaUrl.openConnection();
				}
				connection.setReadTimeout(CONNECT_TIMEOUT_MS);
				connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
				
				// A non-HTTP scheme such as file: ends here with ERROR_IO.
				if (!(connection instanceof HttpURLConnection)) {
					throw new IOException("not an HTTP URL: " + url);
				}
				httpConnection = (HttpURLConnection) connection;
				if ( followRedirects != 0 ) {
					httpConnection.setInstanceFollowRedirects(true);
				} else {
					httpConnection.setInstanceFollowRedirects(false);
				}
				applyRequestHeaders();
				// A method value outside 0 to 3 sets nothing here; getResponseCode below then
				// connects with the HttpURLConnection default, GET.
				if (requestMethod == modeGet) {
					httpConnection.setRequestMethod("GET");
					httpConnection.connect();
				} else if ((requestMethod == modePost) || (requestMethod == modePut)) {
					if (requestMethod == modePost) {
						httpConnection.setRequestMethod("POST");
					} else {
						httpConnection.setRequestMethod("PUT");
					}
					httpConnection.setDoOutput(true);
					httpConnection.setUseCaches(false);
					httpConnection.connect();
					// The whole body is written before the response is read; a size of 0 sends an
					// empty body.
					outputStream = new BufferedOutputStream(httpConnection.getOutputStream());
					outputStream.write(requestData);
					outputStream.flush();
					closeQuietly(outputStream);
					outputStream = null;
				} else if (requestMethod == modeDelete) {
					httpConnection.setRequestMethod("DELETE");
					httpConnection.connect();
				}
				
				
				// The header fields are filled under the lock together with finish, and STATUS_OK
				// goes out only after they are complete; for example, a header "2048" gives 2048,
				// and a missing one gives 0.
				synchronized ( lock ) {
					responseCode = httpConnection.getResponseCode();
					final String contentLengthString = httpConnection.getHeaderField("Content-Length");
					if ( (contentLengthString == null) || contentLengthString.isEmpty() ) {
						contentLength = 0;
					} else {
						try {
							contentLength = Integer.parseInt(contentLengthString);
						} catch (NumberFormatException e) {
							// past the int range, or not a number: unknown, as when it is missing
							contentLength = 0;
						}
					}
					location      = httpConnection.getHeaderField("Location");
					finish();
				}
				notifyStatus(STATUS_OK);
				// For a status of 400 or above HttpURLConnection throws here, and the catch below
				// streams the error body instead.
				inputStream = httpConnection.getInputStream();

				if ( inputStream != null ) {
					readStream(inputStream);
				} else {
					notifyError(ERROR_IO);
				}
			} catch (SocketTimeoutException e) {
				notifyError(ERROR_TIMEOUT);
			} catch (IOException e) {
				// A nonzero responseCode means the status line arrived, so an error body, for
				// example that of a 404, reaches the native side through the same events, ending
				// in STATUS_END.
				if (responseCode != 0) {
					inputStream = httpConnection.getErrorStream();

					if ( inputStream != null ) { readStream(inputStream); } else {
						e.getMessage();
						notifyError(ERROR_IO);
					}
				} else {
					e.getMessage();
					notifyError(ERROR_IO);
				}
			} finally {
				// Closes whatever is still open on every exit path; the client's worker field
				// stays set.
				disconnect();
			}
		}
	}
}
