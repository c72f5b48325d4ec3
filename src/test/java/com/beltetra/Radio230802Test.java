/*
 * Exercises Radio230802 under Robolectric with the same open, wait-for-playback and stop cycle as
 * the other station tests. The trackInfo helper always picks a row's first context entry, waits
 * for showingTrackInfo, and returns Robolectric's latest dialog. Tests either drive the screen
 * through clicks and menu items, or read its fields (showingTrackInfo, lastBadHtml, infoTask, the
 * trackInfo values) to see what a listener stored. The helper-listener test calls
 * StreamInfoListener and TrackInfoListener directly with items taken from the player's playlist,
 * so it relies on the expanded three-row order.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
 * What Radio230802 does its own way, through the real classes with AppHost as the device: its
 * station expands radio.pls (two streams) beside a file, its track info reads a file's tags and a
 * stream's status line, a stream whose status failed is not asked again, its context menu offers
 * only track info and share, and its own track-info helper classes. The first screen's test covers
 * the shared paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio230802Test {

	private AppHost host;
	private Radio230802 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		screen = host.open(Radio230802.class).get();
		player = host.service(AudioService.class);
		host.runUntil(() -> player.isPlaying());
	}

	@After
	public void close() {
		host.stop();
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	/**
	 * Builds the menu without showing it. Callers pick an entry by index: 0 is track info and 1 is
	 * share, as the menu test checks.
	 */
	private ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreatePlaylistItemContextMenu(menu, position);
		return menu;
	}

	/** Opens the row's track info from its context menu; the dialog once it shows. */
	private Dialog trackInfo(int position) {
		// Index 0 is taken to be track info. The dialog is fetched only after showingTrackInfo
		// turns true, because a stream's info arrives after the selection returns.
		screen.onContextItemSelected(contextMenu(position).getItem(0));
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		// Unlike the visibility-aware helpers of the other station tests, this returns a hidden
		// view's text as well.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void plsStationStepsWithPreviousAndNextAndRefreshKeepsTheTrack() {
		// There are three rows: the two streams from radio.pls, then the file. The first stream is
		// the one auto-playing.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Stub Radio One", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// Starting from the file at row 2, prev reaches the second stream and next returns to the
		// file, so navigation crosses from the expanded streams to the file and back.
		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		host.settle();
		screen.findViewById(R.id.prev).performClick();
		host.settle();
		assertEquals("Stub Radio Two", player.getCurrentItem().title);
		screen.findViewById(R.id.next).performClick();
		host.settle();
		assertEquals("Song Two", player.getCurrentItem().title);

		// Keeping the old Playlist reference lets the wait see that refresh installed a new
		// object. The index 2 check then shows the file stayed current after the re-expansion.
		Playlist before = player.getPlaylist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(host.runUntil(() -> player.getPlaylist() != before && !Radio230802_PlaylistManager.isExpanding(screen)));
		assertEquals(2, player.getPlaylist().getCurrentIndex());
	}

	@Test
	public void trackInfoOfAStreamShowsItsSongTitleAndStatus() {
		Dialog dialog = trackInfo(0);
		String eol = System.getProperty("line.separator");
		assertEquals("Stub Radio One" + eol + eol + "Beltetra Stub - Stub Radio One", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() {
		Dialog dialog = trackInfo(2);
		assertEquals("Song Two", text(dialog, R.id.title_text));
		assertEquals("Other Artist", text(dialog, R.id.artist_text));
		assertEquals("Second Album", text(dialog, R.id.album_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		assertEquals("A song to download", text(dialog, R.id.description_text));
	}

	@Test
	public void aStreamWhoseStatusFailedIsNotAskedAgain() {
		// A mount the stub server does not carry: its status page answers 404.
		String gone = "http://localhost:8765/stream/gone";
		// Rewriting the uri on the live playlist item points only row 1 at the failing mount,
		// without touching the station data.
		player.getPlaylist().getItem(1).uri = gone;
		Dialog dialog = trackInfo(1);
		assertEquals("Stub Radio Two", text(dialog, R.id.title_text));
		// The failed address, not a page body, is what this screen keeps in lastBadHtml.
		assertEquals(gone, screen.lastBadHtml);

		// The second request for the same row finds its uri in lastBadHtml and leaves infoTask
		// null instead of starting another fetch.
		screen.onContextItemSelected(contextMenu(1).getItem(0));
		assertNull(screen.infoTask);
	}

	@Test
	public void contextMenuOffersTrackInfoAndShareOfTheRow() {
		ContextMenuBuilder menu = contextMenu(1);
		// Exactly two entries: track info at index 0 and share at index 1.
		assertEquals(2, menu.size());
		MenuItem share = menu.getItem(1);
		assertEquals(screen.getString(R.string.audio_context_menu_share), share.getTitle().toString());
		screen.onContextItemSelected(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		// A stream row's share text appends the stream's address after its title, inside the
		// listening_to string.
		assertEquals(screen.getString(R.string.listening_to, "Stub Radio Two http://localhost:8765/stream/radio2"),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helperListenersFillTheTrackInfo() {
		AudioItem stream = player.getPlaylist().getItem(0);
		// Runs the stream lookup for row 0 outside the context menu. The title starts with the
		// station name, so only its ending is checked.
		new StreamInfoTask(new StreamInfoListener(screen, stream)).execute(stream.uri);
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		assertTrue(screen.trackInfoTitle, screen.trackInfoTitle.endsWith("Beltetra Stub - Stub Radio One"));

		// Sets the state a file lookup would have left, the item being fetched and a scroll offset
		// of 40, so the listener's reset of both can be seen.
		screen.gettingTrackInfoItem = player.getPlaylist().getItem(2);
		screen.trackInfoScrollY = 40;
		// A null TrackInfo still yields the item's own title and an empty status, resets the
		// scroll to 0, and clears gettingTrackInfoItem.
		new TrackInfoListener(screen, screen.gettingTrackInfoItem).onTrackInfo(null);
		assertEquals("Song Two", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
		assertEquals(0, screen.trackInfoScrollY);
		assertNull(screen.gettingTrackInfoItem);
	}
}
