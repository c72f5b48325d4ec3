/*
 * Fetches a stream's status page in doInBackground and turns it into either a StreamInfo or a
 * private Failure, returned as a plain Object. onPostExecute tells the two apart by instanceof and
 * hands the result to the listener. For a failure it calls onError first and then passes the
 * shared empty StreamInfo, so a listener always gets exactly one onStreamInfo per task.
 */
package com.beltetra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast status page {@code <stream url>/7.html} of a live stream and reads its status
 * line {@code CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE} into a {@link StreamInfo}.
 */
public class StreamInfoTask extends MetadataTask<String> {

	/** The page came back without a status line in its body. */
	static final int ERROR_NO_STATUS = -1;
	/** The page could not be fetched (no connection, broken transfer). */
	static final int ERROR_CONNECTION = -2;
	/** The status line has too few fields or a figure that is not a number. */
	static final int ERROR_BAD_STATUS = -3;

	/**
	 * Used for both connecting and reading, so a stalled server ends the task after at most 15 s
	 * in either phase, reported as ERROR_CONNECTION.
	 */
	private static final int TIMEOUT_MILLIS = 15000;
	/**
	 * The match is reluctant and DOTALL, so it takes everything up to the first closing body tag,
	 * across line breaks. For example, "<BODY>3,1,10,100,2,128,Song</body>" yields
	 * "3,1,10,100,2,128,Song".
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Receives the outcome on the main thread: {@link #onStreamInfo} always comes last, with
	 * {@link StreamInfo#empty()} when there is no status; a failure first calls {@link #onError}.
	 */
	public interface ResultListener {
		void onStreamInfo(StreamInfo info);

		/**
		 * {@code code} is the HTTP response code of a failed request, or ERROR_NO_STATUS (-1),
		 * ERROR_CONNECTION (-2, {@code html} null) or ERROR_BAD_STATUS (-3); {@code html} is the page.
		 */
		default void onError(String html, int code) {
		}
	}

	/** Result of a failed fetch. */
	private static final class Failure {
		final String html;
		final int code;

		Failure(String html, int code) {
			this.html = html;
			this.code = code;
		}
	}

	/**
	 * Called only from onPostExecute and never checked for null, so the task must be built with a
	 * listener.
	 */
	private final ResultListener listener;

	public StreamInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		String url = urls[0];
		String html;
		int code;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + (url.endsWith("/") ? "" : "/") + "7.html")
					.openConnection();
			// Shoutcast servers answer /7.html with the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				code = connection.getResponseCode();
				// Responses of 400 and up carry their body on the error stream. readText turns a
				// missing stream into an empty page.
				html = readText(code < 400 ? connection.getInputStream() : connection.getErrorStream());
			} finally {
				// Runs whether or not reading succeeded, releasing the connection before any
				// IOException leaves the block.
				connection.disconnect();
			}
		} catch (IOException e) {
			return new Failure(null, ERROR_CONNECTION);
		}
		// Any code other than 200, including other 2xx and 3xx codes, is reported with that code
		// and whatever body came back.
		if (code != HttpURLConnection.HTTP_OK) {
			return new Failure(html, code);
		}
		Matcher body = BODY.matcher(html);
		if (!body.find()) {
			return new Failure(html, ERROR_NO_STATUS);
		}
		// The limit of 7 keeps commas inside the song title, so a title like "a,b" stays whole in
		// fields[6]. Fewer than seven pieces means the line was cut short.
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7) {
			return new Failure(html, ERROR_BAD_STATUS);
		}
		try {
			// Each figure is trimmed before parsing, so spaces around commas are accepted. An
			// empty or non-numeric figure throws NumberFormatException and becomes
			// ERROR_BAD_STATUS.
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return new Failure(html, ERROR_BAD_STATUS);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof StreamInfo) {
			listener.onStreamInfo((StreamInfo) result);
		} else {
			// Any result that is not a StreamInfo is a Failure, because doInBackground returns
			// nothing else.
			Failure failure = (Failure) result;
			listener.onError(failure.html, failure.code);
			listener.onStreamInfo(StreamInfo.empty());
		}
	}

	/**
	 * Reads the whole stream into memory in 4096-byte chunks until read reports the end, then
	 * decodes it as UTF-8. try-with-resources closes the stream even if a read fails.
	 */
	private static String readText(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream input = in) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = input.read(buffer)) > 0; ) {
				text.write(buffer, 0, count);
			}
			return text.toString(StandardCharsets.UTF_8.name());
		}
	}
}
