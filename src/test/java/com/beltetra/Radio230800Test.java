/*
 * Opens Radio230800 through AppHost and waits for auto-play. The tests then check the list its
 * manager built from radio.pls, and the track-info dialog for a stream, for a readable file and,
 * with the server stopped, for an unreadable one.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Radio230800's own paths: its manager expands radio.pls, and its track-info results come back
 * through its StreamInfoListener (stream status), TrackInfoListener (file tags) and
 * ShowTrackInfoRunnable (a file that can't be read).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio230800Test {

	private AppHost host;
	private Radio230800 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		screen = host.open(Radio230800.class).get();
		player = host.service(AudioService.class);
		host.runUntil(() -> player.isPlaying());
	}

	@After
	public void close() {
		host.stop();
	}

	/** Opens the track-info dialog of a row, as its context menu does, and returns it. */
	private Dialog trackInfo(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreatePlaylistItemContextMenu(menu, position);
		MenuItem info = menu.getItem(0);
		screen.onContextItemSelected(info);
		// This screen's flag is showTrackInfo; the dialog is read only after it turns true.
		assertTrue(host.runUntil(() -> screen.showTrackInfo));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A hidden view reads as null, so assertNull checks that a row is hidden.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void theManagerExpandsRadioPlsAndSavesTheList() {
		PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		assertEquals(3, list.getItemCount());
		// Row 1 carries radio2's title and address, and row 2 holds the file Song One.
		assertEquals("Stub Radio Two", list.getItem(1).title);
		assertEquals("http://localhost:8765/stream/radio2", list.getItem(1).uri);
		assertEquals("Song One", list.getItem(2).title);
		// The expanded list is saved in the app's files directory under the station's name.
		assertTrue(new File(screen.getFilesDir(), "Radio230800_playlist.json").exists());
	}

	@Test
	public void streamStatusComesThroughItsStreamListener() {
		Dialog dialog = trackInfo(0);
		// Only the ending of the stream's title is checked.
		assertTrue(text(dialog, R.id.title_text).endsWith("Beltetra Stub - Stub Radio One"));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 32)));
	}

	/** One dialog a test: Robolectric prepares a managed dialog only when it first makes it. */
	@Test
	public void fileTagsComeThroughItsInfoCallbackWithTheYearAsGenre() {
		Dialog dialog = trackInfo(2);
		assertEquals("Song One", text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Stub Album", text(dialog, R.id.album_text));
		assertEquals("2021", text(dialog, R.id.year_text));
		// A file has no stream status, so that row is hidden.
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aFileThatCannotBeReadShowsWhatThePlaylistKnows() {
		// With the server stopped the file can't be read, so the dialog falls back to the
		// playlist's title and description and hides the artist.
		host.server.stop();
		Dialog dialog = trackInfo(2);
		assertEquals("Song One", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
		assertEquals("A song to download", text(dialog, R.id.description_text));
	}
}
