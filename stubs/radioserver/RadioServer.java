/*
 * STAND-IN: this stub stands in for the internet radio servers the stations point at (Shoutcast-style
 * streams with their /7.html status page, and plain web servers for audio files and playlists). It is
 * not part of the app; tests and the app's start run it in-process, and it also runs alone:
 *     java stubs/radioserver/RadioServer.java      (from the project root; port 8765)
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, on localhost:
 * <ul>
 * <li>{@code /media/<file>}: a file of {@code stubs/radioserver/media} with its content type;</li>
 * <li>{@code /stream/<mount>}: a live stream that loops {@code media/<mount>.mp3} at the mount's
 * bitrate, counted as a listener while open; it ends after {@link #STREAM_MILLIS} or when the client
 * closes it;</li>
 * <li>{@code /stream/<mount>/7.html}: the Shoutcast status page
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>}.</li>
 * </ul>
 * Max listeners, bitrate and song title of each mount come from {@code stubs/radioserver/stations.properties};
 * the listener figures are the server's own.
 */
public final class RadioServer {

	public static final int DEFAULT_PORT = 8765;
	static final Path MEDIA = Paths.get("stubs", "radioserver", "media");
	static final Path STATIONS = Paths.get("stubs", "radioserver", "stations.properties");
	/** How long one stream connection lasts at most, so that no client hangs on it forever. */
	static final long STREAM_MILLIS = 5 * 60 * 1000;
	/** Status figure while the server runs (0 would be offline). */
	static final int STATUS_ONLINE = 1;

	/** Listener figures of one mount. */
	static final class Mount {
		int current;
		int peak;
		final Set<String> clients = new HashSet<String>();
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Properties stations = new Properties();
	private final Map<String, Mount> mounts = new HashMap<String, Mount>();

	private RadioServer(int port) throws IOException {
		try (Reader reader = new FileReader(STATIONS.toFile(), StandardCharsets.UTF_8)) {
			stations.load(reader);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/media/", this::serveMedia);
		server.createContext("/stream/", this::serveStream);
		server.setExecutor(executor);
	}

	/** Starts a server on localhost:{@code port} serving the project root's {@code stubs/radioserver/media}. */
	public static RadioServer start(int port) throws IOException {
		RadioServer radioServer = new RadioServer(port);
		radioServer.server.start();
		return radioServer;
	}

	/** Stops the server and ends the open streams. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Runs the server on port 8765 until the process is killed. */
	public static void main(String[] args) throws IOException {
		start(DEFAULT_PORT);
		System.out.println("Stub radio server on http://localhost:" + DEFAULT_PORT + "/");
	}

	private void serveMedia(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/media/".length());
		Path file = MEDIA.resolve(name).normalize();
		if (name.isEmpty() || !file.startsWith(MEDIA) || !Files.isRegularFile(file)) {
			sendText(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found");
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void serveStream(HttpExchange exchange) throws IOException {
		String rest = exchange.getRequestURI().getPath().substring("/stream/".length());
		boolean statusPage = rest.endsWith("/7.html");
		String mount = statusPage ? rest.substring(0, rest.length() - "/7.html".length()) : rest;
		Path audio = MEDIA.resolve(mount + ".mp3").normalize();
		if (mount.isEmpty() || mount.contains("/") || !Files.isRegularFile(audio)) {
			sendText(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found");
		} else if (statusPage) {
			sendText(exchange, HttpURLConnection.HTTP_OK, "text/html", "<html><body>" + statusLine(mount) + "</body></html>");
		} else {
			stream(exchange, mount, Files.readAllBytes(audio));
		}
	}

	/** CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE of a mount. */
	private String statusLine(String mount) {
		synchronized (mounts) {
			Mount figures = mounts.computeIfAbsent(mount, m -> new Mount());
			// The status figure is always STATUS_ONLINE for any mount whose audio file exists,
			// even with no listener. The unique figure is the size of clients, which keeps every
			// address ever streamed to and never shrinks. The servers this imitates instead report
			// status 0 while no source feeds the mount, and count unique listeners only among
			// those connected.
			return figures.current + "," + STATUS_ONLINE + "," + figures.peak + ","
					+ stations.getProperty(mount + ".max", "0") + "," + figures.clients.size() + ","
					+ bitrate(mount) + "," + stations.getProperty(mount + ".title", "");
		}
	}

	private int bitrate(String mount) {
		return Integer.parseInt(stations.getProperty(mount + ".bitrate", "32"));
	}

	/** Sends the mount's audio over and over, paced at its bitrate, counting the client as a listener. */
	private void stream(HttpExchange exchange, String mount, byte[] audio) throws IOException {
		Mount figures;
		synchronized (mounts) {
			figures = mounts.computeIfAbsent(mount, m -> new Mount());
			figures.current++;
			figures.peak = Math.max(figures.peak, figures.current);
			figures.clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		int chunk = bitrate(mount) * 1000 / 8 / 4; // a quarter second of audio
		long end = System.currentTimeMillis() + STREAM_MILLIS;
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			int position = 0;
			while (System.currentTimeMillis() < end) {
				for (int left = chunk; left > 0; ) {
					int count = Math.min(left, audio.length - position);
					out.write(audio, position, count);
					position = (position + count) % audio.length;
					left -= count;
				}
				out.flush();
				Thread.sleep(250);
			}
		} catch (InterruptedException | IOException closed) {
			// the client went away or the server stops
		} finally {
			synchronized (mounts) {
				figures.current--;
			}
			exchange.close();
		}
	}

	private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (lower.endsWith(".pls")) {
			return "audio/x-scpls";
		} else if (lower.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		}
		return "application/octet-stream";
	}
}
