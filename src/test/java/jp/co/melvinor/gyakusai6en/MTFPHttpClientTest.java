/*
 * Robolectric tests that run MTFPHttpClient against a local HttpServer bound to a free loopback
 * port. Each context covers one case: echoed headers, a 12000-byte body, a length past the int
 * range, an echo of method and body, a 404, a 302, and a handler that never answers. Each test
 * starts a request with sR, then polls the client's private state and worker fields until state
 * reads 1 or the worker thread ends. It reads the status, Content-Length and Location length
 * through gRH, and the body through repeated sFC and gRB calls into native-order direct buffers.
 * Between requests on the same client, the tests call CU.
 */
package jp.co.melvinor.gyakusai6en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MTFPHttpClientTest {
	/**
	 * The method codes the tests pass to sR; only these three are exercised.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;

	private HttpServer server;
	/**
	 * Filled in setUp with i % 251, a period that does not divide the 5120-byte chunk space. A
	 * chunk that is dropped, repeated or out of place therefore changes the bytes and fails
	 * assertArrayEquals.
	 */
	private final byte[] big = new byte[12000];
	/**
	 * Counted down in tearDown, so the /silent handler's thread, blocked in await, can return
	 * instead of staying parked after the test.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	private MTFPHttpClient client;

	/**
	 * HttpServer treats a length of 0 as chunked encoding and -1 as no body. The empty /moved
	 * reply therefore goes out as an empty chunked body.
	 */
	private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i % 251);
		}
		// Port 0 lets the system pick a free port, which url() reads back on each call. Backlog 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Replies "hello " plus the first X-Player request header, so the text shows which header
		// reached the server. With no such header, it would read "hello null".
		server.createContext("/hello", exchange -> respond(exchange, 200,
				("hello " + exchange.getRequestHeaders().getFirst("X-Player")).getBytes(StandardCharsets.UTF_8)));
		server.createContext("/big", exchange -> respond(exchange, 200, big));
		// announces more bytes than an int counts, then breaks off
		server.createContext("/huge", exchange -> {
			// 3000000000 is above Integer.MAX_VALUE (2147483647). Only 100 bytes follow and the
			// exchange is never closed, so the body never completes.
			exchange.sendResponseHeaders(200, 3000000000L);
			exchange.getResponseBody().write(big, 0, 100);
			exchange.getResponseBody().flush();
		});
		// Replies with the method, a space and the request body. A POST of "score=42" gives "POST
		// score=42", and a GET with no body gives "GET ".
		server.createContext("/echo", exchange -> respond(exchange, 200,
				(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
		server.createContext("/missing", exchange -> respond(exchange, 404, "no such page".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/hello");
			respond(exchange, 302, new byte[0]);
		});
		// Sends no headers at all. The handler blocks until tearDown releases the latch, so the
		// client gets no response.
		server.createContext("/silent", exchange -> {
			try {
				stopped.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		// as the engine: one client per request id
		client = new MTFPHttpClient(Robolectric.buildActivity(BootActivity.class).setup().get(), 7);
	}

	@After
	public void tearDown() {
		stopped.countDown();
		// A delay of 0 stops the server at once, without waiting for open exchanges such as the
		// unfinished /huge one.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Object field(String name) {
		// Reads a private field by name through Host.field, so the tests depend on the client's
		// field names worker and state.
		return Host.field(client, name);
	}

	private Thread worker() throws Exception {
		return (Thread) field("worker");
	}

	/** Waits until the worker pauses with data for the engine (state 1) or has ended. */
	private void awaitPauseOrEnd(long millis) throws Exception {
		// The loop ends on whichever comes first: state 1, the worker's death, or the deadline. On
		// a timeout it returns quietly, and the assertions that follow fail instead.
		Thread worker = worker();
		long deadline = System.currentTimeMillis() + millis;
		while ((Integer) field("state") != 1 && worker.isAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(2);
		}
	}

	private void request(String path, int method, String header, byte[] body) throws Exception {
		// The whole array's length is passed as the body length. The wait of up to 10 s lets the
		// headers be read next.
		client.sR(url(path), method, header, body, body.length);
		awaitPauseOrEnd(10000);
	}

	/** gRH's buffer: the response code, then Content-Length; returns the Location's length */
	private int[] headers() {
		// The ints are read by absolute index, so whatever position gRH leaves in the buffer does
		// not matter.
		ByteBuffer buffer = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
		int locationLength = client.gRH(buffer);
		// Index 0 holds the status and index 4 the Content-Length. The return value is the
		// Location length, which is 0 where no Location was sent.
		return new int[] { buffer.getInt(0), buffer.getInt(4), locationLength };
	}

	/** Lets the body flow and takes it out in the chunks gRB hands over, as the engine does */
	private byte[] body() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Thread worker = worker();
		boolean ended;
		// Each round calls sFC, sleeps 5 ms, and waits for the next pause or the end. It then
		// drains one chunk, whose first int is its length, with the bytes following from index 4.
		// ended is taken before the drain, so the last chunk, handed over after the worker has
		// stopped, is still read.
		do {
			client.sFC();
			Thread.sleep(5);
			awaitPauseOrEnd(10000);
			ended = !worker.isAlive();
			// The buffer holds 4 bytes of length and at most 5120 data bytes, so the 12000-byte
			// body needs at least three rounds.
			ByteBuffer chunk = ByteBuffer.allocateDirect(4 + 5 * 1024).order(ByteOrder.nativeOrder());
			// gRB returns 0 on every round in these tests, including the last one after the worker
			// has ended.
			assertEquals(0, client.gRB(chunk));
			int length = chunk.getInt(0);
			byte[] bytes = new byte[length];
			chunk.position(4);
			chunk.get(bytes);
			body.write(bytes);
		} while (!ended);
		return body.toByteArray();
	}

	@Test
	public void getAppliesTheHeadersAndHandsOverTheResponse() throws Exception {
		// The second header line has no name and colon. The request still succeeds, and the reply
		// shows that X-Player reached the server.
		request("/hello", GET, "X-Player: Visitor\r\nMalformed line", new byte[0]);
		// 13 is the byte length of "hello Visitor", and the Location length is 0 because none was
		// sent.
		assertArrayEquals(new int[] { 200, 13, 0 }, headers());
		assertEquals("hello Visitor", new String(body(), StandardCharsets.UTF_8));
	}

	@Test
	public void bodyLongerThanOneBufferComesInChunks() throws Exception {
		request("/big", GET, null, new byte[0]);
		assertEquals(12000, headers()[1]);
		assertArrayEquals(big, body());

		// a length past the int range is handed over as unknown, and the worker goes on to the body
		client.CU();
		request("/huge", GET, null, new byte[0]);
		// Read straight after the request: the pause state is reached even though this body never
		// completes.
		assertEquals(1, field("state"));
		assertArrayEquals(new int[] { 200, 0, 0 }, headers());
		client.CU();
	}

	@Test
	public void postAndPutCarryTheirBody() throws Exception {
		byte[] data = "score=42".getBytes(StandardCharsets.UTF_8);
		request("/echo", POST, "Content-Type: text/plain", data);
		assertEquals(200, headers()[0]);
		assertEquals("POST score=42", new String(body(), StandardCharsets.UTF_8));
		client.CU();
		request("/echo", PUT, "Content-Type: text/plain", "level=7&color=blue".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, headers()[0]);
		assertEquals("PUT level=7&color=blue", new String(body(), StandardCharsets.UTF_8));
	}

	@Test
	public void errorStatusBodyComesFromTheErrorStream() throws Exception {
		request("/missing", GET, null, new byte[0]);
		// The 404 body arrives through gRB in the same way as a 200 body.
		assertEquals(404, headers()[0]);
		assertEquals("no such page", new String(body(), StandardCharsets.UTF_8));
	}

	@Test
	public void redirectIsNotFollowedAndItsLocationIsHandedOver() throws Exception {
		client.sSF(null, 0, 0);
		request("/moved", GET, null, new byte[0]);
		int[] headers = headers();
		assertEquals(302, headers[0]);
		// Sized exactly to the Location length from gRH, 6 bytes for "/hello". flip then sets the
		// limit to the position gLU leaves, so only the written bytes are decoded.
		ByteBuffer location = ByteBuffer.allocateDirect(headers[2]);
		assertEquals(0, client.gLU(location));
		// The cast is needed where flip is declared to return Buffer rather than ByteBuffer.
		assertEquals("/hello", StandardCharsets.UTF_8.decode((ByteBuffer) location.flip()).toString());
	}

	@Test
	public void cleanUpAllowsASecondRequest() throws Exception {
		request("/echo", GET, null, new byte[0]);
		assertEquals("GET ", new String(body(), StandardCharsets.UTF_8));
		// ignored while the first request's worker is kept
		Thread first = worker();
		client.sR(url("/hello"), GET, "X-Player: Tester", new byte[0], 0);
		assertSame(first, worker());
		client.CU();
		// After CU, the same client runs a full request again and its header reaches the server.
		request("/hello", GET, "X-Player: Tester", new byte[0]);
		assertEquals("hello Tester", new String(body(), StandardCharsets.UTF_8));
	}

	@Test
	public void serverThatDoesNotAnswerEndsInTheTimeoutError() throws Exception {
		// The client's own timeout has to end the worker. join waits up to 70 s so the test lasts
		// past it.
		client.sR(url("/silent"), GET, null, new byte[0], 0);
		worker().join(70000);
		assertTrue(!worker().isAlive());
		// no response arrived: the timeout error was sent in place of any status
		assertEquals(0, headers()[0]);
	}
}
