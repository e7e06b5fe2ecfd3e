/*
 * Runs one HTTP request at a time on a worker thread and hands the response to native code in
 * steps, signalled through MTFPJNI events. The worker connects, stores the status code,
 * Content-Length and Location under lock, pauses and sends status 0. The native side reads those
 * values with gRH and gLU, then calls sFC so the body is read. Body bytes gather in
 * responseBuffer: at 5120 bytes the worker pauses and sends status 1 for gRB to drain, sFC resumes
 * it, and status 2 marks the end. Failures send an error event instead, and CU must run before sR
 * can start another request.
 */
package jp.co.melvinor.android.mtfp;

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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class MTFPHttpClient {
    private static final String TAG = "MTFPHttpClient";

    /* http */
    private static final int METHOD_GET = 0;
    private static final int METHOD_POST = 1;
    private static final int METHOD_PUT = 2;
    private static final int METHOD_DELETE = 3;

    /**
     * Every event from this class uses this name; status events and error events differ in
     * parameter count, two versus three.
     */
    private static final String EVENT_NAME = "EN_00";
    private final int STATUS_OK = 0x0;
    private final int STATUS_DATA = 0x1;
    private final int STATUS_END = 0x2;
    private final int STATUS_TIMEOUT = 0x3;

    private final int LOAD_NONE = 0x0;
    private final int LOAD_PARTIAL = 0x1;
    private final int LOAD_FULL = 0x2;

    private final int FLAG_4  = 0x04;
    private final int FLAG_8  = 0x08;
    private final int FLAG_16 = 0x10;
    private final int FLAG_32 = 0x20;

    private final int MODE_NONE   = 0x0;
    private final int MODE_FIRST  = 0x1;
    private final int MODE_SECOND = 0x2;
    private final int MODE_THIRD  = 0x3;

    private final int PRIORITY_LOW = 0x1;
    private final int PRIORITY_MEDIUM = 0x2;
    private final int PRIORITY_HIGH = 0x3;

    /**
     * state is the pause switch: STATE_ACTIVE holds the reader in its wait loop, while STATE_IDLE
     * and STATE_DONE both let it read.
     */
    private final int STATE_IDLE = 0x0;
    private final int STATE_ACTIVE = 0x1;
    private final int STATE_DONE = 0x2;

    private Context context;
    private String proxy;
    private String requestHeader;
    private String requestBody;
    private byte[] requestData;
    private String contentType;
    private byte[] bodyBuffer;
    private int bodyLength;
    private int requestMethod;
    private int responseCode;
    private int contentLength;
    private int proxyPort;
    private int followRedirects;
    private int pending;
    /**
     * volatile because sFC writes it from outside the worker while the worker keeps polling it in
     * readStream's loop.
     */
    private volatile int state;

    /**
     * Holds the last event built by sendStatusEvent or sendErrorEvent; each new event replaces it.
     */
    MTFPEvent pendingEvent;
    /**
     * Guards the header fields the worker fills in run and the state change in setPaused.
     */
    Object lock;

    private long clientHandle;

    /**
     * Body bytes read but not yet drained by gRB; gRB resets it, and so does each sR that starts a
     * worker.
     */
    private ByteArrayOutputStream responseBuffer;
    private String locationHeader;

    /**
     * Only CU clears this, so while it is set, further sR calls leave the running request in place
     * and start nothing.
     */
    private HttpRequestThread requestThread = null;

    /**
     * Used for both the connect timeout and the read timeout.
     */
    private final int TIMEOUT_MS = 60000;
    private final int READ_BUFFER_SIZE = 1024;
    /**
     * Chunk limit: readStream pauses once responseBuffer holds this many bytes, 5120.
     */
    private final int MAX_BUFFER_SIZE = 5 * 1024;

    /**
     * The handle is sent back as parameter 1 of every event. responseBuffer and lock are made here
     * because the worker and the getters use them without null checks.
     */
    public MTFPHttpClient(Context context, long clientHandle){
        this.context = null;
        this.requestHeader = null;
        this.requestBody = null;
        this.requestData = null;
        this.proxy = null;
        this.requestMethod = 0;
        this.proxyPort = 0;
        this.followRedirects = 0;
        this.contentType = null;
        this.bodyBuffer = null;
        this.bodyLength = 0;
        this.requestThread = null;
        this.state = STATE_IDLE;
        this.pending = 0;

        this.locationHeader = null;
        this.responseBuffer = new ByteArrayOutputStream();
        this.lock = new Object();

        Logger.debug(TAG, "MTFHttpClient Construct");
        this.context = context;
        this.state = STATE_IDLE;
        this.clientHandle = clientHandle;
    }

    /**
     * Error events carry three parameters: a fixed 3, the client handle and the error value, which
     * callers pass as LOAD_FULL (2) or, for a timeout before the body, STATUS_TIMEOUT (3).
     */
    private void sendErrorEvent(int err){
        pendingEvent = new MTFPEvent(new String(EVENT_NAME), 3);
        pendingEvent.setParameter(0, pendingEvent.new IntValue(3));
        //  Client Handle.
        pendingEvent.setParameter(1, pendingEvent.new LongValue(clientHandle));
        //  Error.
        pendingEvent.setParameter(2, pendingEvent.new IntValue(err));
        MTFPJNI.notifyEvent(pendingEvent);
    }

    /**
     * True only in STATE_ACTIVE; STATE_DONE, set by sFC, counts as running.
     */
    private boolean isPaused(){
        if (state == STATE_ACTIVE){
            return true;
        } else {
            return false;
        }
    }

    /**
     * The worker calls this after it stores the headers and after each full chunk; only sFC undoes
     * it.
     */
    private void setPaused(){
        synchronized( lock ){
            state = STATE_ACTIVE;
        }
    }

    /**
     * Status events carry two parameters: the status (0 headers ready, 1 chunk full, 2 end of
     * body) and the client handle.
     */
    private void sendStatusEvent(int status){
        pendingEvent = new MTFPEvent(new String(EVENT_NAME), 2);
        //  Status.
        pendingEvent.setParameter(0, pendingEvent.new IntValue(status));
        //  Client Handle.
        pendingEvent.setParameter(1, pendingEvent.new LongValue(clientHandle));
        MTFPJNI.notifyEvent(pendingEvent);
    }

    /**
     * Tears down the connection from the calling thread without waiting for the worker. Because
     * disconnect nulls inputStream, a paused worker leaves its wait loop with an IOException and
     * sends an error event. Clearing requestThread lets the next sR start a fresh worker.
     */
    public void CU(){

        // The field is read once into a local, so the null check and the disconnect act on the
        // same object.
        HttpRequestThread tr =  requestThread;
        if(tr != null){
            tr.disconnect();
            requestThread = null;
        }
    }

    /**
     * Writes the Location header's UTF-8 bytes at dst's current position, with no length prefix;
     * the byte count to expect comes from gRH. Returns -1 when there is no Location header or dst
     * lacks room.
     */
    public int gLU(Object dst){
        ByteBuffer dstBuf = (ByteBuffer) dst;
        dstBuf.order(ByteOrder.nativeOrder());

        try {
            dstBuf.put(locationHeader.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.debug(TAG, "getLocationUrl error");
            return -1;
        }

        return 0;
    }

    /**
     * Drains responseBuffer into dst as a native-order int length at index 0, followed by the
     * bytes from index 4; 5120 buffered bytes need 5124 bytes of room. If dst is too small, the
     * put throws before reset, so the bytes stay buffered and -1 is returned.
     */
    public int gRB(Object dst){
    	ByteBuffer dstBuf = (ByteBuffer) dst;
        dstBuf.order(ByteOrder.nativeOrder());
        try {
            // The reader's writes wait while the copy and the reset run, so no byte is lost.
            synchronized (responseBuffer) {
                byte[] response = responseBuffer.toByteArray();
                dstBuf.putInt(0, response.length);
                ((Buffer) dstBuf).position(4);
                dstBuf.put(response);
                responseBuffer.reset();
            }
        } catch (Exception e) {
            Logger.error(TAG, "getRequestBody error");
            Logger.error(TAG, e.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * Writes the status code at byte 0 and Content-Length at byte 4 in native order. Both are 0
     * until the worker has stored them, and contentLength stays 0 when the header is missing.
     */
    public int gRH(Object dst){
        ByteBuffer dstBuf = (ByteBuffer) dst;
        dstBuf.order(ByteOrder.nativeOrder());
        dstBuf.putInt(0,responseCode);
        dstBuf.putInt(4,contentLength);

        // This is the UTF-8 byte count that gLU writes.
        return (locationHeader != null) ? locationHeader.getBytes(StandardCharsets.UTF_8).length: 0;
    }

    public void sC(String content_type){
        this.contentType = content_type;
    }

    /**
     * Copies size bytes, so the caller may reuse data after the call.
     */
    public void sC(byte[] data, int size){
    	bodyBuffer = new byte[size];
    	System.arraycopy(data, 0, bodyBuffer, 0, size);
    	bodyLength = size;
    }
    
    /**
     * Releases a pause: the worker's wait loop sees STATE_DONE and resumes reading. It must follow
     * the status 0 event before any body is read, and each status 1 event once gRB has drained the
     * chunk.
     */
    public void sFC(){
    	state = STATE_DONE;
    }

    /**
     * pending is set even when a worker already runs; in that case the new url, method and headers
     * are dropped.
     */
    public void sR(String url, int method, String headers){
        pending = 1;
        if( requestThread == null ){
            responseBuffer.reset();
            requestThread = new HttpRequestThread(url, method, headers);
            requestThread.start();
        }
    }

    /**
     * Same as the three-argument form but with a body, which the worker's constructor copies and
     * POST or PUT sends.
     */
    public void sR(String url, int method, String headers, byte[] body, int length ){
        pending = 1;
        if( requestThread == null ){
            responseBuffer.reset();
            requestThread = new HttpRequestThread(url, method, headers, body, length);
            requestThread.start();
        }
    }

    class HttpRequestThread extends Thread {

        String url;
        URL urlObject;
        URLConnection connection;
        HttpURLConnection httpConnection;
        HttpsURLConnection httpsConnection;
        InputStream inputStream;
        OutputStream outputStream;
        byte[] buffer;

        /**
         * Runs on the caller's thread before start and resets the outer request fields and the
         * stored response code and length, so gRH reports 0 until the new response arrives.
         * requestData is null here, so POST or PUT send no body.
         */
        public HttpRequestThread(String urlStr, int method, String headers){
            super();
            url = null;
            urlObject = null;
            connection = null;
            httpConnection = null;
            httpsConnection = null;
            inputStream = null;
            outputStream = null;
            buffer = new byte[READ_BUFFER_SIZE];

            url = urlStr;
            requestHeader = headers;
            requestMethod = method;
            requestData = null;
            responseCode = 0;
            contentLength = 0;

            Logger.debug(TAG, "-- url --");
            Logger.debug(TAG, url);
        }

        /**
         * Copies length bytes of body into requestData; the worker writes that copy, not the
         * caller's array.
         */
        public HttpRequestThread(String urlStr, int method, String headers, byte[] body, int length ){
            super();
            url = null;
            urlObject = null;
            connection = null;
            httpConnection = null;
            httpsConnection = null;
            inputStream = null;
            outputStream = null;
            buffer = new byte[READ_BUFFER_SIZE];

            url = urlStr;
            requestHeader = headers;
            requestMethod = method;
            requestData = new byte[length];
            System.arraycopy(body,0,requestData,0,length);
            responseCode = 0;
            contentLength = 0;

            Logger.debug(TAG,"-- url --");
            Logger.debug(TAG,url);
        }
        /**
         * Reads in steps no larger than the room left below 5120 bytes, so a drained buffer never
         * grows past one chunk. Example: at 4900 bytes the next read asks for at most 220, and
         * reaching exactly 5120 pauses the worker and sends status 1.
         */
        private void readStream(InputStream stream){
            int readSize = READ_BUFFER_SIZE;
            while(true){
                try{
                    // ストリームが止まっている間は待機する
                    if(isPaused()){
                        // This loop spins without sleeping until sFC clears the state, or until CU
                        // has disconnected the stream.
                        if(inputStream == null){
                            throw new IOException("disconnected while paused");
                        }
                        continue;
                    }else{
                        int readLength = stream.read(buffer, 0, readSize);
                        // A negative count means the body has ended: status 2 is sent without
                        // pausing, and any last bytes stay buffered for gRB.
                        if(readLength < 0){
                            sendStatusEvent(STATUS_END);
                            return;
                        }else{
                            responseBuffer.write(buffer, 0, readLength);

                            // バッファの残り容量を超えないように次の読み込みサイズを決める
                            if(responseBuffer.size() < MAX_BUFFER_SIZE){
                                readSize = MAX_BUFFER_SIZE - responseBuffer.size();
                                if(readSize > READ_BUFFER_SIZE){
                                    readSize = READ_BUFFER_SIZE;
                                }
                                continue;
                            }

                            // ストリームが止まる
                            setPaused();
                            // シグナル通知
                            sendStatusEvent(STATUS_DATA);
                        }
                    }
                }catch(IOException e){
                    // Any read failure, timeouts included, ends here as error LOAD_FULL, not as
                    // STATUS_TIMEOUT.
                    Logger.error(TAG,"[Http Exception]");
                    Logger.error(TAG,e.getMessage());
                    sendErrorEvent(LOAD_FULL);
                    return;
                }
            }
        }

        private void onReady(){
        }

        /**
         * Close that accepts null and swallows the IOException; disconnect uses it, and so does
         * the body write after flushing.
         */
        public void closeQuietly(Closeable closeable){
            try{
                if(closeable != null){
                    closeable.close();
                }
            }catch(IOException ignored){
            }
        }

        private void setRequestHeaders(){
            if(requestHeader != null){
                String[] request = requestHeader.split("\r\n");

                for(int i =0; i < request.length; i++){
                    int pos = request[i].indexOf(": ", 0);
                    if(-1 < pos){
                        String key = request[i].substring(0, pos);
                        String data = request[i].substring(pos+2);
                        httpConnection.setRequestProperty(key, data);
                    }
                }
            }
        }

        /**
         * Each field is nulled after use, so a second call, as when CU runs before run's finally,
         * does nothing more.
         */
        public void disconnect(){
            if(httpConnection != null){
                httpConnection.disconnect();
                httpConnection = null;
            }
            if(httpsConnection != null){
                httpsConnection.disconnect();
                httpsConnection = null;
            }
            closeQuietly(outputStream);
            outputStream = null;
            closeQuietly(inputStream);
            inputStream = null;
        }

        /**
         * Every exit path, including each error event, ends in disconnect through the finally
         * block.
         */
        public void run() {
            try{
                try {
                    urlObject = new URL(url);
                    // set proxy
                    if(proxy != null){
                        int proxyPort = 8080;
                        String[] str_tmp = proxy.split(":");
                        if(str_tmp.length >= 2){
                            // A port that is not a number fails the request with an error event.
                            try{
                                proxyPort = Integer.parseInt(str_tmp[1]);
                            }catch(NumberFormatException e){
                                throw new IOException(e);
                            }
                        }
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(str_tmp[0],proxyPort));
                        connection = urlObject.openConnection(proxy);
                    }else{
                        connection = urlObject.openConnection();
                    }

                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setConnectTimeout(TIMEOUT_MS);
                    if(!(connection instanceof HttpURLConnection)){
                        throw new IOException("not an HTTP URL: " + url);
                    }
                    httpConnection = (HttpURLConnection) connection;
                    // httpsConnection is the same object as httpConnection, kept so disconnect
                    // reaches it under either field.
                    if(!(httpConnection instanceof HttpsURLConnection)){
                        // http
                    }else{
                        // https
                        httpsConnection = (HttpsURLConnection) httpConnection;
                    }

                    if(followRedirects != 0){
                        httpConnection.setInstanceFollowRedirects(true);
                    }else{
                        httpConnection.setInstanceFollowRedirects(false);
                    }
                    // Headers must be set before connect, which each method branch below calls.
                    setRequestHeaders();

                    // A method value outside 0 to 3 skips every branch: the connection keeps
                    // HttpURLConnection's default GET, and getResponseCode connects it.
                    if(requestMethod == METHOD_GET){
                        httpConnection.setRequestMethod("GET");

                        httpConnection.connect();
                    }else if(requestMethod == METHOD_POST || requestMethod == METHOD_PUT){
                        if(requestMethod == METHOD_POST){
                            httpConnection.setRequestMethod("POST");
                        }else{
                            httpConnection.setRequestMethod("PUT");
                        }
                        // Both send a body, so both need doOutput.
                        httpConnection.setDoOutput(true);

                        httpConnection.setUseCaches(false);

                        httpConnection.connect();
                        // Only the five-argument sR fills requestData; with the three-argument
                        // form, a POST or PUT goes out with an empty body.
                        if(requestData != null){
                            outputStream = new BufferedOutputStream(httpConnection.getOutputStream());
                            outputStream.write(requestData);
                            outputStream.flush();

                            closeQuietly(outputStream);
                            outputStream = null;
                        }
                    }else if(requestMethod == METHOD_DELETE){
                        httpConnection.setRequestMethod("DELETE");
                        httpConnection.connect();
                    }

                    // The worker pauses itself before announcing status 0, so no body is read
                    // until sFC, however quickly the native side reacts.
                    synchronized( lock ){
                        // This completes the request and reads the status line. A nonzero value
                        // here lets the catch below tell a server reply from a connection failure.
                        responseCode = httpConnection.getResponseCode(); 

                        String length = httpConnection.getHeaderField("Content-Length");
                        if(length != null && !length.isEmpty()){
                            // A Content-Length past the int range, or not a number, is reported as
                            // unknown, as when it is missing.
                            try{
                                contentLength = Integer.parseInt(length);
                            }catch(NumberFormatException e){
                                contentLength = 0;
                            }
                        }else{
                            contentLength = 0;
                        }

                        locationHeader = httpConnection.getHeaderField("Location");
                        setPaused();
                    }
                    sendStatusEvent(STATUS_OK);

                    // For a status of 400 or more, HttpURLConnection throws here, and the
                    // IOException branch streams the error body instead.
                    inputStream = httpConnection.getInputStream();
                    if(inputStream != null){
                        readStream(inputStream);
                    }else{
                        sendErrorEvent(LOAD_FULL);
                    }
                    return;
                } catch (java.net.SocketTimeoutException e) {
                    sendErrorEvent(STATUS_TIMEOUT);
                    return;
                }catch(IOException e){
                    // A nonzero responseCode means the server replied, so its error body, if any,
                    // is streamed in the same paused chunks as a normal body.
                    if(responseCode != 0){
                        inputStream = httpConnection.getErrorStream();
                        if(inputStream != null){
                            readStream(inputStream);
                            return;
                        }
                        Logger.error(TAG,"[Http Exception]");
                        Logger.error(TAG,e.getMessage());
                        sendErrorEvent(LOAD_FULL);
                        return;
                    }
                    Logger.error(TAG,"[Http Exception]");
                    Logger.error(TAG,e.getMessage());
                    sendErrorEvent(LOAD_FULL);
                    return;
                }
            }finally{
                disconnect();
            }
        }
    }

    /**
     * run reads these values when the next worker starts, so this must come before sR. A nonzero
     * redirect turns on HttpURLConnection's automatic redirects; with zero, a 3xx reply's target
     * stays in Location for gRH and gLU.
     */
    public void sSF( String data, int redirect, int port ){
        proxy = data;
        followRedirects = redirect;
        proxyPort = port;
    }

    public void setRequestBody(String data ){
        requestBody = data;
    }

    /**
     * The headers passed to sR replace this value when the worker is constructed.
     */
    public void setRequestHeader(String data ){
        requestHeader = data;
    }
}
