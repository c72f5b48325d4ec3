/*
 * Tests Radio230804 under Robolectric. Its station lists a playlist of files ahead of the stream,
 * so the first item to play is a file, and titles combine artist and song. Each test opens the
 * screen through AppHost and waits for playback. Helpers click options items and settle, build the
 * row context menu, and open track info from its first entry. The refresh test keeps the playlist
 * from before the click, waits on both the manager's current playlist and its expanding flag, then
 * checks that the refresh action view is gone and the new list matches the old.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Radio230804's jobs through the real classes, AppHost as the device. Its station lists songs.m3u
 * before the stream, so the screen auto-plays a file; its track info shows a file's tags; its row
 * menu offers share.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio230804Test {

	private AppHost host;
	private Radio230804 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		screen = host.open(Radio230804.class).get();
		player = host.service(AudioService.class);
		host.runUntil(() -> player.isPlaying());
	}

	/**
	 * The screen is closed first: left open, its receivers stay in the process-wide
	 * LocalBroadcastManager and react to the next test class's player (AudioServiceTest's clock).
	 */
	@After
	public void close() {
		host.stop();
	}

	private void menu(int id) {
		// Options items are clicked through the Robolectric shadow, then the host settles so the
		// resulting work reaches the player.
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	private String playing() {
		return player.getCurrentItem().title;
	}

	/** The row menu of a track: track info first, share last. */
	private ContextMenuBuilder rowMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreatePlaylistItemContextMenu(menu, position);
		return menu;
	}

	/** Opens the row's track info; the dialog's text view textId. One dialog a test (see Radio230798Test). */
	private String trackInfo(int position, int textId) {
		// Entry 0 is track info, and the text is read only after showingTrackInfo becomes true.
		screen.onContextItemSelected(rowMenu(position).getItem(0));
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(textId)).getText().toString();
	}

	@Test
	public void autoPlaysTheFirstFileAndTheControlsMoveThePlayer() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// There are three rows: two files from songs.m3u, then the stream, so row 2 is the stream.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Stub Artist - Song One", playing());
		assertFalse(player.isStreaming());

		// Next and prev are waited on, because a change of file only shows once the player reports
		// playing the new title.
		screen.findViewById(R.id.next).performClick();
		assertTrue(host.runUntil(() -> player.isPlaying() && "Other Artist - Song Two".equals(playing())));
		screen.findViewById(R.id.prev).performClick();
		assertTrue(host.runUntil(() -> player.isPlaying() && "Stub Artist - Song One".equals(playing())));

		// Clicking row 2 moves from a file to the stream, so pause and stop are then applied to
		// the stream.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		assertTrue(host.runUntil(() -> player.isStreaming()));
		screen.findViewById(R.id.pause).performClick();
		assertTrue(host.runUntil(() -> player.isPaused()));
		screen.findViewById(R.id.stop).performClick();
		assertTrue(host.runUntil(() -> player.isStopped()));

		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOfTheStreamShowsItsStatus() {
		// Row 2 is the stream. contains is used because both the online marker and the bitrate
		// line, formatted with 32, must appear in the one status text.
		String status = trackInfo(2, R.id.shoutcast_text);
		assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
	}

	/** A stream whose status page is missing: its address is remembered, so the next request skips the fetch. */
	@Test
	public void failedStatusFetchIsRemembered() {
		AudioItem stream = player.getPlaylist().getItem(2);
		// The listener gets row 2's item while the task fetches a different, missing address.
		// lastBadHtml still ends up as the item's own uri, so the listener records the item and
		// not the fetched address.
		new StreamInfoTask(new Radio230804_StreamInfoListener(screen, stream)).execute("http://localhost:8765/stream/none");
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		assertEquals(stream.uri, screen.lastBadHtml);
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() {
		// The artist comes from the dialog, while the title, album and year are read from the
		// fields the screen filled for it.
		assertEquals("Stub Artist", trackInfo(0, R.id.artist_text));
		assertEquals("Song One", screen.trackInfoTitle);
		assertEquals("Stub Album", screen.trackInfoAlbum);
		assertEquals("2021", screen.trackInfoYear);
	}

	@Test
	public void shareFromTheOptionsMenuAndTheRowMenu() {
		// The options share uses the current item, the first file, and its address follows the
		// listening_to string instead of sitting inside it.
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Stub Artist - Song One") + " http://localhost:8765/media/song1.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		ContextMenuBuilder row = rowMenu(1);
		// Share is taken as the last entry, whatever entries come before it.
		MenuItem share = row.getItem(row.size() - 1);
		assertEquals(screen.getString(R.string.audio_context_menu_share), share.getTitle().toString());
		screen.onContextItemSelected(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Other Artist - Song Two") + " http://localhost:8765/media/song2.mp3",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshSpinsUntilTheStationIsExpandedAgain() {
		Playlist before = player.getPlaylist();
		// Looked up before the click, so the same MenuItem is checked for its action view while
		// refreshing and afterwards.
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		assertTrue(host.runUntil(() -> Radio230804_PlaylistManager.getCurrentPlaylist() != before
				&& !Radio230804_PlaylistManager.isExpanding(screen)));
		// One more settle lets the screen react to the end of expansion before the removal of the
		// action view is checked.
		host.settle();
		assertNull(refresh.getActionView());
		// The new playlist is a different object, yet isSamePlaylist with the old one, and the
		// adapter still shows three rows.
		assertTrue(before.isSamePlaylist(player.getPlaylist()));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
