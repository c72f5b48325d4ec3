/*
 * Runs StreamInfoTask against the in-process RadioServer and a small HttpServer of canned pages,
 * recording every listener call in order. A working stream gives a single onStreamInfo call. Each
 * failure gives onError, recorded as code then page, followed by onStreamInfo with
 * StreamInfo.empty().
 */
package com.beltetra;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

	private RadioServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Binding port 0 picks a free port, which is released again so that RadioServer.start can
		// take it.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = RadioServer.start(port);
		base = "http://localhost:" + port;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the task as a screen does and returns the listener calls in order. */
	private static List<Object> fetch(String streamUrl) throws Exception {
		final List<Object> calls = new ArrayList<Object>();
		StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
			@Override
			public void onStreamInfo(StreamInfo info) {
				calls.add(info);
			}

			@Override
			public void onError(String html, int code) {
				calls.add(code);
				calls.add(html);
			}
		});
		// Waits up to 20 s for the background work, then idles the main looper so the listener
		// calls posted there run before the list is returned.
		task.execute(streamUrl).get(20, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
		return calls;
	}

	@Test
	public void onlineStreamReportsItsOpenListenerAndBitrate() throws Exception {
		// Reading one byte ensures the server is serving this connection, and so counting it as a
		// listener, before the status is fetched.
		HttpURLConnection listener = (HttpURLConnection) new URL(base + "/stream/radio1").openConnection();
		try (InputStream audio = listener.getInputStream()) {
			audio.read();
			List<Object> calls = fetch(base + "/stream/radio1");

			assertEquals(1, calls.size());
			StreamInfo info = (StreamInfo) calls.get(0);
			assertEquals(1, info.status);
			assertEquals(1, info.currentListeners);
			assertEquals(1, info.uniqueListeners);
			assertEquals(1, info.peakListeners);
			// Max, bitrate and title come from the stations.properties entry for radio1; the
			// listener figures all come from the one open connection.
			assertEquals(32, info.maxListeners);
			assertEquals(32, info.bitrate);
			assertEquals("Beltetra Stub - Stub Radio One", info.getSongTitle());
		}
	}

	@Test
	public void badAnswersReportTheirCodeThenEmptyInfo() throws Exception {
		HttpServer pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		pages.createContext("/", exchange -> {
			byte[] page = (exchange.getRequestURI().getPath().startsWith("/short")
					? "<html><body>1,1,2</body></html>" : "garbage").getBytes();
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		pages.start();
		String other = "http://localhost:" + pages.getAddress().getPort();
		try {
			// No nothing.mp3 exists, so RadioServer answers 404 with the body "Not found".
			assertEquals(Arrays.asList(404, "Not found", StreamInfo.empty()), fetch(base + "/stream/nothing"));
			assertEquals(Arrays.asList(-1, "garbage", StreamInfo.empty()), fetch(other + "/plain"));
			// The short page holds three figures, where the status line has seven.
			assertEquals(Arrays.asList(-3, "<html><body>1,1,2</body></html>", StreamInfo.empty()),
					fetch(other + "/short"));
		} finally {
			pages.stop(0);
		}
		// The page server is stopped by now, so the connection fails and gives code -2 with no
		// page.
		assertEquals(Arrays.asList(-2, null, StreamInfo.empty()), fetch(other + "/gone"));
	}
}
