/*
 * Each test opens Radio230798 through AppHost, takes the AudioService it binds and waits for
 * auto-play. It then acts as a user would and settles the host, so that posted work finishes
 * before it reads the player, the views, dialogs or started intents. close stops the host after
 * every test.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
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
 * The first station's jobs, as a user does them, through the real classes with AppHost as the
 * device. Its station is expandable: the list comes from songs.m3u on the stub radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio230798Test {

	private AppHost host;
	private Radio230798 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		screen = host.open(Radio230798.class).get();
		player = host.service(AudioService.class);
		// The result isn't asserted here; the first test checks the stream is playing.
		host.runUntil(() -> player.isPlaying());
	}

	@After
	public void close() {
		host.stop();
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private void menu(int id) {
		// Clicks the options item as a user would; settle then runs the work that the click
		// posted.
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	/** The track-info dialog's text for the row, as the context menu's first entry opens it. */
	private String trackInfo(int position, int textId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The screen fills the menu for that row, just as it does for a real context menu.
		screen.onCreatePlaylistItemContextMenu(menu, position);
		MenuItem info = menu.getItem(0);
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
		screen.onContextItemSelected(info);
		// The dialog appears only once the info has been fetched, so the screen's showingTrackInfo
		// flag is awaited before the latest dialog is read.
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(textId)).getText().toString();
		return text;
	}

	@Test
	public void listFromStationDataAutoPlaysAndPlaysTheRowClicked() {
		assertEquals(screen.getString(R.string.Radio230798_activity_title), screen.getTitle().toString());
		// Three rows: the stream first, then two files.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Stub Radio One", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertTrue(player.isStreaming());

		// Row 2 is the second file; its title arrives with the artist from the expanded list.
		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		host.settle();
		assertEquals("Other Artist - Song Two", player.getCurrentItem().title);

		screen.findViewById(R.id.pause).performClick();
		// Pause and play go through the service, so the test polls until the player's state
		// changes.
		assertTrue(host.runUntil(() -> player.isPaused()));
		screen.findViewById(R.id.play).performClick();
		assertTrue(host.runUntil(() -> player.isPlaying()));
		menu(R.id.stop);
		assertTrue(player.isStopped());
	}

	@Test
	public void shuffleAndRepeatFromTheOptionsMenuReachThePlayer() {
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOfTheStream() {
		// Row 0 is the stream; its status on the RadioServer reports a bitrate of 32.
		String status = trackInfo(0, R.id.shoutcast_text);
		assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
	}

	/** One dialog a screen: Robolectric prepares a managed dialog only when it first makes it. */
	@Test
	public void trackInfoOfAFile() {
		assertEquals("Stub Artist - Song One", trackInfo(1, R.id.title_text));
		// Reads another view of the dialog that trackInfo has just opened.
		assertEquals("Stub Artist", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void shareSendsTheTrackPlayingAndItsAddress() {
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is the playing title followed by the stream's address.
		assertEquals(screen.getString(R.string.listening_to, "Stub Radio One") + " http://localhost:8765/stream/radio1",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheStationAgain() {
		// Kept to show that refresh yields a new playlist object with the same id and tracks.
		Playlist before = player.getPlaylist();
		menu(R.id.refresh);
		// Waits both for a new object and for expansion to end, so the list checked below is the
		// finished one.
		assertTrue(host.runUntil(() -> Radio230798_PlaylistManager.getCurrentPlaylist() != before
				&& !Radio230798_PlaylistManager.isExpanding(screen)));
		assertTrue(before.isSamePlaylist(Radio230798_PlaylistManager.getCurrentPlaylist()));
		assertEquals(3, list().getAdapter().getItemCount());
	}
}
