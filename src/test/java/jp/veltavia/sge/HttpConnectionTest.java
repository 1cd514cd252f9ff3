package jp.veltavia.sge;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import jniproxy.Recorder.Call;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	static final long H = 0x0000000500000007L;
	HttpServer s;
	volatile String seen, url;
	CountDownLatch gate = new CountDownLatch(1);

	@Before
	public void start() throws Exception {
		jniproxy.Recorder.clear();
		s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			seen = x.getRequestMethod() + x.getRequestHeaders().getFirst("User-Agent")
					+ x.getRequestHeaders().getFirst("X-A") + new String(x.getRequestBody().readAllBytes());
			x.getResponseHeaders().add("Location", "/");
			x.sendResponseHeaders(p.equals("/r") ? 302 : p.equals("/") ? 200 : 404, 0);
			OutputStream o = x.getResponseBody();
			o.write(new byte[5000]);
			o.flush();
			try {
				if (p.equals("/")) gate.await();
			} catch (InterruptedException e) {
			}
			o.write("end".getBytes());
			x.close();
		});
		s.start();
		url = "http://127.0.0.1:" + s.getAddress().getPort();
	}

	@After
	public void stop() {
		s.stop(0);
	}

	private static int done(long h) {
		Native.await(() -> !Native.results(h).isEmpty() && Native.results(h).get(Native.results(h).size() - 1)[2] < 2);
		int[] r = Native.results(h).get(Native.results(h).size() - 1);
		return r[2] == 0 ? -1 : r[3];
	}

	@Test
	public void getStreamsTheBodyWithHeadersThenPostSendsItsBody() {
		HttpConnection c = new HttpConnection(H);
		c.request(url + "/", "GET", new String[] { "User-Agent", "ua", "X-A", "1" }, null, true, 5000);
		Native.await(() -> Native.calls(H, 2).size() > 0);
		assertTrue(Arrays.asList(c.getResponseHeaderFields()).contains("Location"));
		gate.countDown();
		assertEquals(200, done(H));
		Native.await(() -> c.getResponseHeaderFields() == null);
		assertEquals("GETua1", seen);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Call p : Native.calls(H, 2)) b.write((byte[]) p.payload, 0, p.ints[5]);
		assertTrue(b.toString().endsWith("\0end"));
		assertEquals(5003, b.size());
		new HttpConnection(H + 1).request(url + "/", "POST", null, "hi".getBytes(), true, 5000);
		assertEquals(200, done(H + 1));
		assertTrue(seen.startsWith("POST") && seen.endsWith("nullhi"));
	}

	@Test
	public void statusesRedirectSwitchAndFailures() {
		gate.countDown();
		new HttpConnection(H).request(url + "/x", "GET", null, null, true, 5000);
		new HttpConnection(H + 1).request(url + "/r", "GET", null, null, false, 5000);
		new HttpConnection(H + 2).request(url + "/", "PUT", null, null, true, 5000);
		assertEquals(404, done(H));
		assertEquals(302, done(H + 1));
		assertEquals(-1, done(H + 2));
		new HttpConnection(H + 4).request(url + "/x", "HEAD", null, null, true, 5000);
		assertEquals(404, done(H + 4));
		s.stop(0);
		new HttpConnection(H + 3).request(url + "/", "GET", null, null, true, 5000);
		assertEquals(-1, done(H + 3));
	}
}
