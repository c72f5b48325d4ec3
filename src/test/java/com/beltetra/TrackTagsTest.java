/*
 * Reads title, artist, album and year of a track in two ways: AssetInfoTask reads from an asset's
 * file descriptor, and MetadataLoader reads from a URL on the in-process RadioServer. Each
 * listener call appends its four values to loaded, in call order.
 */
package com.beltetra;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackTagsTest {

	private final List<String> loaded = new ArrayList<String>();
	private final MetadataTask.Listener listener = new MetadataTask.Listener() {
		@Override
		public void onMetadataLoaded(String title, String artist, String album, String year) {
			loaded.addAll(Arrays.asList(title, artist, album, year));
		}
	};

	/**
	 * Waits up to 20 s for the background work, then idles the main looper so the listener call
	 * queued there runs.
	 */
	private void finish(android.os.AsyncTask<?, ?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void assetTrackTagsAreReadFromItsId3v2Tag() throws Exception {
		AssetInfoTask task = new AssetInfoTask(listener);
		task.execute(RuntimeEnvironment.getApplication().getAssets()
				.openFd("Radio230798/radio_playlist_792495_516441_230798/song1.mp3"));
		finish(task);

		assertEquals(Arrays.asList("Song One", "Stub Artist", "Stub Album", "2021"), loaded);
	}

	@Test
	public void fileTrackTagsAreReadOverHttpFromItsId3v1TagOrComeBackEmpty() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RadioServer server = RadioServer.start(port);
		try {
			finish(new MetadataLoader(listener).execute("http://localhost:" + port + "/media/song2.mp3"));
			// missing.mp3 is not in the media folder, so the server answers 404 and the loader
			// reports four nulls after song2's four values.
			finish(new MetadataLoader(listener).execute("http://localhost:" + port + "/media/missing.mp3"));
		} finally {
			server.stop();
		}

		assertEquals(Arrays.asList("Song Two", "Other Artist", "Second Album", "2019", null, null, null, null),
				loaded);
	}
}
