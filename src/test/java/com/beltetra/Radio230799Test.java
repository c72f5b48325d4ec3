/*
 * Tests open Radio230799 through AppHost and wait for auto-play, then act through its list,
 * buttons and menus. The track-info tests either let the screen fetch the info or hand a result
 * straight to the station's listener and runnable classes. They then read the latest dialog or
 * toast. shown waits for the screen's showingTrackInfo flag and turns a hidden dialog row into
 * null, so assertNull means that row was hidden.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The second station's jobs where they differ from the first screen's: its station is not
 * expandable (stream, asset, file, built straight from the arrays), its track info reads the tags of
 * an asset, and its own listener classes (Radio230799_StreamInfoListener and its siblings) reach the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio230799Test {

	private AppHost host;
	private Radio230799 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		screen = host.open(Radio230799.class).get();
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

	private void click(int id) {
		// Buttons reach the service, so settle runs that work before any check.
		screen.findViewById(id).performClick();
		host.settle();
	}

	private ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The screen fills the menu for this row; the tests pick items from it by position.
		screen.onCreatePlaylistItemContextMenu(menu, position);
		return menu;
	}

	/** Text of a view of the track-info dialog once it shows; null when that row is hidden. */
	private String shown(int textId) {
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		TextView text = ShadowDialog.getLatestDialog().findViewById(textId);
		// A view hidden in the dialog reads as null, whatever text it holds.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void listFromTheArraysPlaysRowsPreviousAndNext() {
		assertEquals(3, list().getAdapter().getItemCount());
		assertTrue(player.isStreaming());
		assertEquals("Stub Radio Two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// Without playlist files the options menu has no refresh item.
		assertNull("no refresh for a station without playlist files", shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		host.settle();
		assertEquals("Song Two", player.getCurrentItem().title);
		// From row 2, prev goes to row 1 and next comes back, in list order.
		click(R.id.prev);
		assertEquals("Station ID", player.getCurrentItem().title);
		click(R.id.next);
		assertEquals("Song Two", player.getCurrentItem().title);

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		click(R.id.stop);
		assertTrue(player.isStopped());
	}

	@Test
	public void shareFromARowAddsTheAddressOfARemoteFileOnly() {
		// Row 1 is an asset, so the shared text is the title alone; row 2 is a remote file, and
		// its address follows after a space.
		assertEquals(screen.getString(R.string.listening_to, "Station ID"), shareRow(1));
		assertEquals(screen.getString(R.string.listening_to, "Song Two") + " http://localhost:8765/media/song2.mp3", shareRow(2));
	}

	private String shareRow(int position) {
		ContextMenuBuilder menu = contextMenu(position);
		// Share is the context menu's last item, and track info is its first.
		MenuItem share = menu.getItem(menu.size() - 1);
		assertEquals(screen.getString(R.string.audio_context_menu_share), share.getTitle().toString());
		screen.onContextItemSelected(share);
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	/** One dialog a test: Robolectric prepares a managed dialog only when it first makes it. */
	@Test
	public void trackInfoOfTheAssetShowsItsTags() {
		// Item 0 of row 1's menu asks for the asset's track info; its tags fill title, artist and
		// album.
		screen.onContextItemSelected(contextMenu(1).getItem(0));
		assertEquals("Station ID", shown(R.id.title_text));
		assertEquals("Radio 230799", shown(R.id.artist_text));
		assertEquals("Station jingles", shown(R.id.album_text));
		// No year is shown for the asset: that row is hidden.
		assertNull(shown(R.id.year_text));
	}

	@Test
	public void streamWithoutStatusPageShowsTheItemAndIsNotAskedAgain() {
		// With the server down the stream's status page can't be read. The dialog still opens with
		// the item's title and no status, and the screen records the stream's address in
		// lastBadHtml.
		host.server.stop();
		screen.onContextItemSelected(contextMenu(0).getItem(0));
		assertEquals("Stub Radio Two", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
		assertEquals("http://localhost:8765/stream/radio2", screen.lastBadHtml);
	}

	@Test
	public void streamInfoListenerClassShowsTheStatus() {
		AudioItem stream = player.getPlaylist().getItem(0);
		// Runs the task directly with the listener class, without going through the context menu;
		// the RadioServer's page reports 16 as max listeners.
		new StreamInfoTask(new Radio230799_StreamInfoListener(screen, stream)).execute(stream.uri);
		String status = shown(R.id.shoutcast_text);
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 16)));
		// Showing the result leaves the screen's trackItem null.
		assertNull(screen.trackItem);
	}

	@Test
	public void infoCallbackClassShowsTheTagsAndTheErrorRunnableToasts() {
		TrackInfo info = new TrackInfo();
		info.artist = "Other Artist";
		info.year = "2019";
		// The listener is given row 2's item, the one asked about.
		screen.trackItem = player.getPlaylist().getItem(2);
		// Only artist and year are set, so the album row stays hidden.
		new Radio230799_TrackInfoListener(screen, screen.trackItem).onTrackInfo(info);
		assertEquals("Other Artist", shown(R.id.artist_text));
		assertEquals("2019", shown(R.id.year_text));
		assertNull(shown(R.id.album_text));
		assertNull(screen.trackItem);

		// Running the error runnable alone shows the unable_to_get_track_info toast.
		new Radio230799_ShowTrackInfoErrorRunnable(screen).run();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
