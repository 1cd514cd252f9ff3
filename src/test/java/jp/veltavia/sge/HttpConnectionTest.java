/*
 * Runs an HttpServer on a free local port and sends HttpConnection requests to it, reading what
 * each request reports to native under its own handle. The handler records the method, two request
 * headers and the body, and picks its status from the path. It then sends 5000 zero bytes and a
 * tail of "end". For "/" it holds the tail back until the latch is released, which keeps a
 * response open so the test can read its headers mid-stream. Later checks cover a POST body, 404,
 * an unfollowed redirect, PUT, HEAD and a stopped server.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import jniproxy.Recorder;
import jniproxy.Recorder.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	/**
	 * Base handle. Each request uses its own offset so that their results stay apart.
	 */
	private static final long HANDLE = 0x0000000500000007L;

	private HttpServer server;

	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	private volatile String received;

	private String baseUrl;

	/**
	 * A single countDown lets every handler waiting on "/" finish, now and in any later request.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void start() throws Exception {
		Recorder.clear();
		// Port 0 takes any free port; backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::respond);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers / with 200, /r with a redirect and anything else with 404; / holds its tail until released. */
	private void respond(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Example: GET with User-Agent "ua", X-A "1" and no body gives "GETua1". Missing headers
		// are appended as "null", so a POST with no headers and body "hi" gives "POSTnullnullhi".
		received = exchange.getRequestMethod() + exchange.getRequestHeaders().getFirst("User-Agent")
				+ exchange.getRequestHeaders().getFirst("X-A") + new String(exchange.getRequestBody().readAllBytes());
		// Every response carries Location, but it only matters for the 302.
		exchange.getResponseHeaders().add("Location", "/");
		// Length 0 makes the server send the body in chunks of unknown total length.
		exchange.sendResponseHeaders(path.equals("/r") ? 302 : path.equals("/") ? 200 : 404, 0);
		OutputStream body = exchange.getResponseBody();
		body.write(new byte[5000]);
		body.flush();
		try {
			if (path.equals("/")) {
				// Only "/" waits here. A test that has no need to read mid-stream releases the
				// latch before sending.
				release.await();
			}
		} catch (InterruptedException interrupted) {
		}
		body.write("end".getBytes());
		exchange.close();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Waits for the final result of a request: its status, or -1 when it failed. */
	private static int status(long handle) {
		// Waits for a result whose third int is below 2, which this test treats as final. A 0
		// there means failure (-1); otherwise the status is the fourth int.
		Native.await(() -> !Native.results(handle).isEmpty() && Native.last(handle)[2] < 2);
		int[] result = Native.last(handle);
		return result[2] == 0 ? -1 : result[3];
	}

	@Test
	public void getStreamsTheBodyWithHeadersThenPostSendsItsBody() {
		HttpConnection connection = new HttpConnection(HANDLE);
		connection.request(baseUrl + "/", "GET", new String[] { "User-Agent", "ua", "X-A", "1" }, null, true, 5000);
		// At least one streamed part has arrived while the server is holding the tail, so the
		// response headers can still be read.
		Native.await(() -> Native.calls(HANDLE, 2).size() > 0);
		assertTrue(Arrays.asList(connection.getResponseHeaderFields()).contains("Location"));
		release.countDown();
		assertEquals(200, status(HANDLE));
		// The header fields read as null once the request has finished.
		Native.await(() -> connection.getResponseHeaderFields() == null);
		assertEquals("GETua1", received);
		ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		for (Call part : Native.calls(HANDLE, 2)) {
			// Each part's payload is valid only up to ints[5] bytes.
			streamed.write((byte[]) part.payload, 0, part.ints[5]);
		}
		// 5000 zero bytes plus "end" gives 5003 bytes, ending in a zero byte followed by "end".
		assertTrue(streamed.toString().endsWith("\0end"));
		assertEquals(5003, streamed.size());
		new HttpConnection(HANDLE + 1).request(baseUrl + "/", "POST", null, "hi".getBytes(), true, 5000);
		assertEquals(200, status(HANDLE + 1));
		assertTrue(received.startsWith("POST") && received.endsWith("nullhi"));
	}

	@Test
	public void statusesRedirectSwitchAndFailures() {
		release.countDown();
		new HttpConnection(HANDLE).request(baseUrl + "/x", "GET", null, null, true, 5000);
		// This request passes false, and it reports 302 rather than the 200 that "/" would give.
		new HttpConnection(HANDLE + 1).request(baseUrl + "/r", "GET", null, null, false, 5000);
		new HttpConnection(HANDLE + 2).request(baseUrl + "/", "PUT", null, null, true, 5000);
		assertEquals(404, status(HANDLE));
		assertEquals(302, status(HANDLE + 1));
		assertEquals(-1, status(HANDLE + 2));
		new HttpConnection(HANDLE + 4).request(baseUrl + "/x", "HEAD", null, null, true, 5000);
		assertEquals(404, status(HANDLE + 4));
		// With the server stopped, the next request cannot connect and reports failure (-1).
		server.stop(0);
		new HttpConnection(HANDLE + 3).request(baseUrl + "/", "GET", null, null, true, 5000);
		assertEquals(-1, status(HANDLE + 3));
	}
}
