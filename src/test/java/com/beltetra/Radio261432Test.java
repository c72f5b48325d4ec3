/*
 * Opens Radio261432 in each test through open, which can first save a playlist file so the screen
 * starts from it instead of expanding its station data. Track info is reached through the first
 * context entry, whose label is asserted, and a view of the latest dialog is returned so tests can
 * check its text or visibility. One test runs its own HTTP server, answering every path with a
 * page that holds no status, to see what the screen keeps and hides. The trackTitle, trackAlbum,
 * trackYear and lastBadHtml fields show what the listeners stored.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * What this station does on its own paths: its manager expands the one radio.pls of its station
 * data, and the track info comes through its StreamInfoListener (stream status, bad status page) and
 * TrackInfoListener (a file's tags). The paths it shares with the first station are Radio230798Test's.
 * (ShowTrackInfoRunnable and ShowTrackInfoErrorRunnable don't apply here: the station has no asset tracks, and Robolectric's own showDialog restores no
 * dialog on recreation.)
 */
@RunWith(RobolectricTestRunner.class)
public class Radio261432Test {

	private AppHost host;
	private Radio261432 screen;

	/**
	 * Opens the station. Tracks given stand for the list its manager saved for it earlier, which it
	 * loads instead of expanding radio.pls.
	 */
	private void open(AudioItem... saved) throws Exception {
		host = new AppHost();
		if (saved.length > 0) {
			// The list is saved under the screen's class name and the file name the manager uses,
			// before the screen opens, so it is found on creation.
			new Playlist.PlaylistLoader(new Playlist(Radio261432.class.getName(), Arrays.asList(saved)))
					.save(host.app, "Radio261432_playlist.json");
		}
		screen = host.open(Radio261432.class).get();
		// The player is local here, so the expand test asks host.service for it again.
		AudioService player = host.service(AudioService.class);
		host.runUntil(() -> player.isPlaying());
	}

	/**
	 * Closes the screen too: a screen left open keeps asking the main looper for frames, which moves
	 * the clock of the next test class (AudioServiceTest's player positions).
	 */
	@After
	public void close() {
		host.stop();
	}

	/** A view of the track-info dialog, as the row's context menu entry opens it. */
	private View trackInfo(int position, int id) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreatePlaylistItemContextMenu(menu, position);
		MenuItem info = menu.getItem(0);
		// The label check makes a reordered menu fail here instead of opening the wrong entry.
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
		screen.onContextItemSelected(info);
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.findViewById(id);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void theManagerExpandsRadioPlsIntoItsStreams() throws Exception {
		open();
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// There are two rows, one per stream in radio.pls, and the first auto-plays as a stream.
		assertEquals(2, rows.getItemCount());
		assertEquals("Stub Radio Two", rows.getItem(1).title);
		assertEquals("http://localhost:8765/stream/radio2", rows.getItem(1).uri);
		assertEquals("Stub Radio One", text(screen.findViewById(R.id.track_title)));
		assertTrue(host.service(AudioService.class).isStreaming());
		// Saved for the next start, which loads it.
		assertTrue(new File(screen.getFilesDir(), "Radio261432_playlist.json").exists());
	}

	/** One dialog a test: Robolectric prepares a managed dialog only when it first makes it. */
	@Test
	public void streamStatus() throws Exception {
		open();
		String status = text(trackInfo(1, R.id.shoutcast_text));
		// Row 1's status contains the max listeners line, formatted with 16.
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 16)));
		assertEquals("Stub Radio Two\n\nBeltetra Stub - Stub Radio Two", screen.trackTitle);
	}

	@Test
	public void fileTags() throws Exception {
		// A single saved file item takes the place of the expansion, so row 0 is this file, and
		// its tags come from reading it.
		open(new AudioItem("Song Two", "", "http://localhost:8765/media/song2.mp3", AudioItem.TrackType.FILE));
		assertEquals("Other Artist", text(trackInfo(0, R.id.artist_text)));
		assertEquals("Second Album", screen.trackAlbum);
		assertEquals("2019", screen.trackYear);
	}

	@Test
	public void aStatusPageWithoutStatusIsKeptAndTheStreamShownWithoutIt() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the stream's
		// address. The handler answers every path with status 200 and the body garbage.
		HttpServer pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		pages.createContext("/", exchange -> {
			byte[] page = "garbage".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		pages.start();
		try {
			open(new AudioItem("Bad Radio", "", "http://localhost:" + pages.getAddress().getPort() + "/bad",
					AudioItem.TrackType.STREAM));
			assertEquals(View.GONE, trackInfo(0, R.id.shoutcast_text).getVisibility());
			// Here lastBadHtml holds the page's body, not the stream's address.
			assertEquals("garbage", screen.lastBadHtml);
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			pages.stop(0);
		}
	}
}
