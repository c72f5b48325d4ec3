/*
 * Drives Radio230801 end to end inside Robolectric. Each test opens the screen through AppHost and
 * waits for the AudioService to report playing. It then acts through views, the options menu or
 * the row context menu, and checks the player or the track-info dialog. The setup and teardown
 * pair share the host, screen and player fields, so every test starts from a new host with a
 * playing list. Helpers settle the host after each action so posted work reaches the player or
 * dialog before the assertions run.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fourth station's jobs through the real classes, with AppHost as the device. Unlike the first
 * station it is not expandable: a live stream and an asset of its own, listed at once from the
 * station data, with no refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio230801Test {

	private AppHost host;
	private Radio230801 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		screen = host.open(Radio230801.class).get();
		player = host.service(AudioService.class);
		// The result of runUntil is ignored here, so a player that never started only shows up at
		// a test's first assertion.
		host.runUntil(() -> player.isPlaying());
	}

	@After
	public void close() {
		// Runs after every test, failed ones included, so no test reuses another's host, screen or
		// player.
		host.stop();
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Settling after the click lets the work the button posts run before the caller asserts on
		// the player.
		host.settle();
	}

	/** Opens a row's context menu and picks its entry of the given group. */
	private void contextMenu(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreatePlaylistItemContextMenu(menu, position);
		// Every entry whose group matches is selected, not only the first. As the tests use it,
		// group 6 opens track info and group 4 shares.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		host.settle();
	}

	/** A text of the track-info dialog (one a test: Robolectric prepares a managed dialog once). */
	private String infoText(int textId) {
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		TextView text = ShadowDialog.getLatestDialog().findViewById(textId);
		// A hidden view yields null instead of its leftover text, which is how the asset and
		// failed-status tests check that no status line is shown.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void listFromStationDataPlaysTheAssetAndStepsWithPreviousAndNext() {
		// There are two rows: row 0 is the stream that auto-plays, and row 1 is the asset titled
		// Station ID.
		assertEquals(2, list().getAdapter().getItemCount());
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertTrue(player.isStreaming());

		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		// The wait needs both conditions: playing alone would already hold for the stream before
		// the switch to the asset lands.
		assertTrue(host.runUntil(() -> player.isPlaying() && !player.isStreaming()));
		assertEquals("Station ID", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// With only two rows, prev from the asset returns to the stream, and next from the stream
		// reaches the asset again.
		click(R.id.prev);
		assertTrue(host.runUntil(() -> player.isPlaying() && player.isStreaming()));
		click(R.id.next);
		assertTrue(host.runUntil(() -> player.isPlaying() && "Station ID".equals(player.getCurrentItem().title)));

		click(R.id.pause);
		assertTrue(host.runUntil(() -> player.isPaused()));
		click(R.id.stop);
		assertTrue(host.runUntil(() -> player.isStopped()));
		// After stop, the play button is visible again, which is the only check of the stop state
		// on the views.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheOptionsMenuReachThePlayer() {
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOfTheStreamNamesTheSongOnAir() {
		contextMenu(0, 6);
		// The title text joins the station name and the song on air with two line separators, so
		// the expected string is built from the platform separator.
		String sep = System.getProperty("line.separator");
		assertEquals("Stub Radio One" + sep + sep + "Beltetra Stub - Stub Radio One", infoText(R.id.title_text));
		// Only the prefix is compared, since the status line goes on with further fields after the
		// online marker.
		assertTrue(infoText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void trackInfoOfTheAssetShowsItsTags() {
		contextMenu(1, 6);
		assertEquals("Station ID", infoText(R.id.title_text));
		assertEquals("Radio 230801", infoText(R.id.artist_text));
		assertEquals("Station jingles", infoText(R.id.album_text));
		assertEquals("2026", infoText(R.id.year_text));
		// The asset has no status page, so its status view is hidden and infoText returns null.
		assertNull(infoText(R.id.shoutcast_text));
	}

	/** The asset is not remote: its share text has no address. */
	@Test
	public void shareOfTheAssetRow() {
		contextMenu(1, 4);
		// Share starts an ACTION_SEND activity, which Robolectric records instead of launching, so
		// the intent is read back from the shadow.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Station ID"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The screen's stream listener class: a status page the server lacks (404) shows the title
	 * alone and keeps no page text (only codes -1 and -3 do).
	 */
	@Test
	public void streamListenerWithoutAStatusPageShowsTheTitleAlone() {
		AudioItem gone = new AudioItem("Gone", null, "http://localhost:8765/stream/gone", AudioItem.TrackType.STREAM);
		// The listener is built straight from the screen and this item, bypassing the context
		// menu, so only its failure path runs.
		new StreamInfoTask(new Radio230801_StreamInfoListener(screen, gone)).execute(gone.uri);
		assertEquals("Gone", infoText(R.id.title_text));
		assertNull(infoText(R.id.shoutcast_text));
		// The failed address is remembered, so the next request skips the fetch.
		assertEquals(gone.uri, screen.lastBadHtml);
	}
}
