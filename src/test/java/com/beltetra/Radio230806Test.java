/*
 * Drives Radio230806 under Robolectric with AppHost. It covers list playback, the options modes,
 * track info from the row menu, and the screen's helper classes called directly. rowMenu picks
 * context entries by label, not by position, and settles after each selection. shown waits for
 * showingTrackInfo and returns null for a hidden view, so a test can assert that a field is
 * absent. The rows are the stream, the remote file and the asset, in that order, and the tests
 * rely on it for their indexes.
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
 * Radio230806's jobs where they differ from the first screen's: its station is not expandable (the
 * list is its own station data: a stream, a remote file and an asset; no refresh), its prev/next
 * buttons, the share of a row, the file-tag listener of its track info and its own track-info
 * helper classes. AppHost is the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio230806Test {

	private AppHost host;
	private Radio230806 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		screen = host.open(Radio230806.class).get();
		player = host.service(AudioService.class);
		host.runUntil(() -> player.isPlaying());
	}

	@After
	public void close() {
		host.stop();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private boolean playing(String title) {
		// Waits for both playing and the given title, since a click only starts the change of
		// track.
		return host.runUntil(() -> player.isPlaying() && title.equals(player.getCurrentItem().title));
	}

	/** Chooses the row's context-menu entry with the given label. */
	private void rowMenu(int position, int labelId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreatePlaylistItemContextMenu(menu, position);
		// Each title is compared with the localized label, and the loop goes on after a match, so
		// two entries with the same label would both be selected.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(screen.getString(labelId))) {
				screen.onContextItemSelected(item);
				host.settle();
			}
		}
	}

	/** The text of the track-info dialog's view, once the dialog shows; null while it is hidden. */
	private String shown(int textId) {
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		TextView view = ShadowDialog.getLatestDialog().findViewById(textId);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void listFromStationDataWithoutRefreshAndPrevNextPauseStop() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertTrue(player.isStreaming());

		// Row 1 is the remote file. Next goes to the asset in row 2, and prev comes back to the
		// file.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertTrue(playing("Song One"));
		click(R.id.next);
		assertTrue(playing("Station ID"));
		click(R.id.prev);
		assertTrue(playing("Song One"));
		click(R.id.pause);
		assertTrue(host.runUntil(() -> player.isPaused()));
		click(R.id.stop);
		assertTrue(host.runUntil(() -> player.isStopped()));
	}

	@Test
	public void shuffleAndRepeatFromTheOptionsMenuReachThePlayer() {
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOfTheStreamShowsItsSongAndStatus() {
		rowMenu(0, R.string.audio_context_menu_track_info);
		// Only the ending is checked, as the title starts with the station name.
		assertTrue(shown(R.id.title_text).endsWith("Beltetra Stub - Stub Radio One"));
		assertTrue(shown(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void trackInfoOfTheAssetShowsItsTags() {
		rowMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Station ID", shown(R.id.title_text));
		assertEquals("Radio 230806", shown(R.id.artist_text));
		assertEquals("Station jingles", shown(R.id.album_text));
	}

	@Test
	public void shareOfARowAddsTheAddressOfARemoteTrackOnly() {
		// Row 1 is the remote file, so its address follows the formatted text. Row 2, the asset,
		// shares its title alone.
		rowMenu(1, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, "Song One") + " http://localhost:8765/media/song1.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		rowMenu(2, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, "Station ID"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A status page that fails with an HTTP code shows the stream's own title, no status. */
	@Test
	public void trackInfoResultListenerOnAFailedStatusPage() {
		AudioItem stream = player.getPlaylist().getItem(0);
		// The listener gets row 0's item while the task fetches a missing address. The dialog
		// shows the item's own title, and lastBadHtml holds the item's uri, not the fetched one.
		new StreamInfoTask(new TrackInfoResultListener(screen, stream)).execute("http://localhost:8765/stream/none");
		assertEquals("Stub Radio One", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
		assertEquals(stream.uri, screen.lastBadHtml);
	}

	@Test
	public void trackInfoReadyCallbackShowsTheTagsAndTheErrorRunnableItsToast() {
		// Run directly, the error runnable raises a toast, which is read back through ShadowToast.
		new TrackInfoErrorRunnable(screen).run();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// Only the artist is set. The title comes from the row 1 item itself, and the album view
		// stays hidden, so shown returns null.
		TrackInfo info = new TrackInfo();
		info.artist = "Stub Artist";
		new TrackInfoReadyCallback(screen, player.getPlaylist().getItem(1)).onTrackInfo(info);
		assertEquals("Song One", shown(R.id.title_text));
		assertEquals("Stub Artist", shown(R.id.artist_text));
		assertNull(shown(R.id.album_text));
	}
}
