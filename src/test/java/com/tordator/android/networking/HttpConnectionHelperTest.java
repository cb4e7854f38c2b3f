/*
 * Drives HttpConnectionHelper and HttpConnection against a local HttpServer on a free port, with
 * the test itself acting as the result listener. The server records each request as method,
 * Authorization, Cookie and body. It answers /image with a PNG and a filename, any other DELETE
 * with 204, and everything else with a session cookie and the text "body of <path>"; /slow first
 * blocks on a latch. Tests then idle the main looper until results or handler messages arrive and
 * compare them with the recorded requests.
 */
package com.tordator.android.networking;

import static com.tordator.samsung.en.AppTestSupport.idle;
import static com.tordator.samsung.en.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tordator.android.networking.object.BitmapFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionHelperTest implements HttpConnectionResultHelper {

	/**
	 * Encoded once with the real Bitmap encoder from a 4×3 image, so a decoded result can be
	 * checked against width 4 and height 3.
	 */
	private static final byte[] PNG = png();

	private HttpServer server;
	private String base;
	/** What each request brought: its Authorization, Cookie and body. */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Holds every /slow request until it is counted down. stopServer counts it down too, so no
	 * handler thread stays blocked after a test.
	 */
	private final CountDownLatch slow = new CountDownLatch(1);
	/**
	 * Stream results are [text, id] and bitmap results are [bitmap, filename, id], so the id sits
	 * at index 1 or 2 depending on the kind.
	 */
	private final List<Object[]> results = new ArrayList<Object[]>();

	private static byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; base is read from the bound address only after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets requests blocked on the slow latch sit alongside others. On the
		// dispatcher thread, one blocked handler would hold up every request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// A GET has an empty body, so its record ends in a space, e.g. "GET null null ".
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Missing headers give null, which concatenation prints as the word "null" that the
			// asserts expect.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
					+ exchange.getRequestHeaders().getFirst("Cookie") + " " + body);
			String path = exchange.getRequestURI().getPath();
			// The /image check comes before the method check, so any method gets the PNG and its
			// filename.
			if (path.equals("/image")) {
				exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"ab.png\"");
				reply(exchange, PNG);
				return;
			}
			if (exchange.getRequestMethod().equals("DELETE")) {
				// Length -1 sends a 204 with no body at all.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
			if (path.equals("/slow")) {
				try {
					slow.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Every ordinary reply sets session=abc, which a keep-session post sends back on its
			// next request.
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			reply(exchange, ("body of " + path).getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange exchange, byte[] bytes) throws java.io.IOException {
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@After
	public void stopServer() {
		// Released before stopping, so handlers still waiting on /slow can return.
		slow.countDown();
		server.stop(0);
	}

	@Override
	public void setResult(Bitmap in, String filename, Integer id) {
		results.add(new Object[] { in, filename, id });
	}

	@Override
	public void setResult(InputStream in, Integer id) {
		try {
			// The stream is read fully here, on the callback, so asserts compare text. A failed
			// request's null stream stays null.
			results.add(new Object[] { in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8), id });
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private Object[] awaitResult() throws InterruptedException {
		// Polls up to 500 times, 20 ms apart; results are taken oldest first.
		idleUntil(() -> !results.isEmpty());
		return results.remove(0);
	}

	@Test
	public void streamsAndBitmapsReachTheListenerWithTheCallersId() throws Exception {
		HttpConnectionHelper.getStream(base + "/news", RuntimeEnvironment.getApplication(), this, 7);
		Object[] stream = awaitResult();
		assertEquals("body of /news", stream[0]);
		assertEquals(7, stream[1]);

		HttpConnectionHelper.getBitmap(base + "/image", RuntimeEnvironment.getApplication(), this, 8);
		Object[] bitmap = awaitResult();
		assertEquals(4, ((Bitmap) bitmap[0]).getWidth());
		assertEquals(8, bitmap[2]);

		// With the server gone, requests fail, yet the listener is still called with null and the
		// caller's id, for both streams and bitmaps.
		server.stop(0);
		HttpConnectionHelper.getStream(base + "/news", RuntimeEnvironment.getApplication(), this, 9);
		stream = awaitResult();
		assertNull(stream[0]);
		assertEquals(9, stream[1]);
		HttpConnectionHelper.getBitmap(base + "/image", RuntimeEnvironment.getApplication(), this, 10);
		bitmap = awaitResult();
		assertNull(bitmap[0]);
		assertEquals(10, bitmap[2]);
	}

	@Test
	public void postsSendTheFormAndKeepSessionSharesTheCookie() throws Exception {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("q", "caracas");
		// With keep-session true, the second post carries the cookie set by the first reply. The
		// third, with false, sends none, as requests 0 to 2 show.
		HttpConnectionHelper.postStream(base + "/search", RuntimeEnvironment.getApplication(), this, form, 1, true);
		assertEquals("body of /search", awaitResult()[0]);
		HttpConnectionHelper.postStream(base + "/search", RuntimeEnvironment.getApplication(), this, form, 2, true);
		awaitResult();
		HttpConnectionHelper.postStream(base + "/search", RuntimeEnvironment.getApplication(), this, form, 3, false);
		awaitResult();
		assertEquals("POST null null q=caracas", requests.get(0));
		assertEquals("POST null session=abc q=caracas", requests.get(1));
		assertEquals("POST null null q=caracas", requests.get(2));

		// The form-less overload still POSTs, with an empty body.
		HttpConnectionHelper.postStream(base + "/empty", RuntimeEnvironment.getApplication(), this);
		assertEquals("body of /empty", awaitResult()[0]);
		assertEquals("POST null null ", requests.get(3));
	}

	@Test
	public void connectionsSendBasicAuthorizationAndTheBitmapsFileName() throws Exception {
		List<Message> messages = new CopyOnWriteArrayList<Message>();
		// Start messages are skipped, so the list counts only how each connection ended.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what != HttpConnection.DID_START) {
					messages.add(Message.obtain(message));
				}
			}
		};
		// The expected header is built here with java.util.Base64 and checked against
		// Utils.encodeAuthAccess further down.
		String basic = "Basic " + Base64.getEncoder().encodeToString("ana:clave".getBytes(StandardCharsets.UTF_8));
		// The request must carry its credentials however soon the manager starts it.
		for (int i = 0; i < 5; i++) {
			new HttpConnection(handler).get(base + "/private", "ana", "clave");
		}
		// Five equals MAX_CONNECTIONS, so all of them may start at once.
		idleUntil(() -> messages.size() == 5);
		for (int i = 0; i < 5; i++) {
			assertEquals("GET " + basic + " null ", requests.get(i));
		}

		assertEquals(basic, "Basic " + Utils.encodeAuthAccess("ana", "clave"));
		// Each pair is split at its first '=': an empty value and a value holding '=' are kept.
		new HttpConnection(handler).put(base + "/item", "a=1&b=&c=x=y", "ana", "clave");
		idleUntil(() -> messages.size() == 6);
		new HttpConnection(handler).delete(base + "/item", "ana", "clave");
		idleUntil(() -> messages.size() == 7);
		// An empty value stays as "b=", and the '=' inside the value is sent as %3D.
		assertEquals("PUT " + basic + " null a=1&b=&c=x%3Dy", requests.get(5));
		assertEquals("DELETE " + basic + " null ", requests.get(6));
		// The 204 answer has no body: the delete still succeeds.
		assertEquals(HttpConnection.DID_SUCCEED, messages.get(6).what);

		// The filename comes from the Content-Disposition header and the height from the decoded
		// PNG.
		new HttpConnection(handler).bitmap(base + "/image", "ana", "clave");
		idleUntil(() -> messages.size() == 8);
		BitmapFile file = (BitmapFile) messages.get(7).obj;
		assertEquals("ab.png", file.filename);
		assertEquals(3, file.bitmap.getHeight());
	}

	@Test
	public void fetchesReachTheHandlersLooperAfterTheirStart() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// Records each message's what and whether it was handled on the main looper.
				seen.add(message.what + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
			}
		};
		new HttpConnection(handler).fetchStream(base + "/news");
		idleUntil(() -> seen.size() == 2);
		new HttpConnection(handler).fetchBitmap(base + "/image");
		idleUntil(() -> seen.size() == 4);
		// Each fetch gives exactly two messages, what 0 then 2, both on the main looper, and one
		// fetch's pair comes before the next.
		assertEquals(Arrays.asList("0 on main", "2 on main", "0 on main", "2 on main"), seen);
	}

	@Test
	public void stopConnectionsDropsThoseStillQueued() throws Exception {
		// Eight requests: five start and block on the latch, and three wait in the manager's
		// queue.
		for (int i = 0; i < ConnectionManager.MAX_CONNECTIONS + 3; i++) {
			HttpConnectionHelper.getStream(base + "/slow", RuntimeEnvironment.getApplication(), this, i);
		}
		idleUntil(() -> requests.size() == ConnectionManager.MAX_CONNECTIONS);
		// The three still queued are dropped before the five running ones are released.
		HttpConnectionHelper.stopConnections();
		slow.countDown();
		idleUntil(() -> results.size() == ConnectionManager.MAX_CONNECTIONS);
		// The pause and idle give any queued connection time to run, so the counts below show that
		// none did.
		Thread.sleep(300);
		idle();
		assertEquals(ConnectionManager.MAX_CONNECTIONS, requests.size());
		assertEquals(ConnectionManager.MAX_CONNECTIONS, results.size());
	}
}
