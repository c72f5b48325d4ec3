/*
 * Opens the URL's stream on the AsyncTask worker thread, reads it with readTags, and hands the
 * four values to the listener on the main thread.
 */
package com.beltetra;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of the audio file at a URL and passes them to its listener.
 */
public class MetadataLoader extends MetadataTask<String> {

	private static final String TAG = "MetadataLoader";
	/**
	 * Applies both to connecting and to each read, so a server that sends nothing ends the task
	 * after 15 seconds.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private final Listener listener;

	public MetadataLoader(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		try {
			URLConnection connection = new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try (InputStream in = connection.getInputStream()) {
				return readTags(in);
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot read the tags of " + urls[0], e);
			// Four nulls, so the listener is still called, with every tag null.
			return new String[4];
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		String[] tags = (String[]) result;
		listener.onMetadataLoaded(tags[TITLE], tags[ARTIST], tags[ALBUM], tags[YEAR]);
	}
}
