/*
 * Drives Radio230803 under Robolectric. The ActivityController returned by AppHost is kept so one
 * test can save the screen's state and rebuild it as after a process restart. Context entries are
 * chosen by index through rowEntry, which first asserts the entry's label, so a reordered menu
 * fails at the label instead of on a wrong dialog. trackInfo builds on rowEntry with index 0 and
 * reads the dialog once showingTrackInfo is set. The other tests assert on the player, the options
 * menu and the share intents Robolectric records.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Radio230803's jobs through the real classes, AppHost as the device. Its station is not
 * expandable (a stream, an asset and a file): the list is built at once, with no refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio230803Test {

	private AppHost host;
	/**
	 * Kept beside screen because the restore test calls saveInstanceState on this same controller.
	 */
	private ActivityController<Radio230803> controller;
	private Radio230803 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		controller = host.open(Radio230803.class);
		screen = controller.get();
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

	/** The row's context menu entry at index (0 = track info, last = share), selected. */
	private void rowEntry(int position, int index, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreatePlaylistItemContextMenu(menu, position);
		// A negative index stands for the last entry, so share is found however many entries come
		// before it; in a menu of three entries, -1 selects index 2.
		MenuItem item = menu.getItem(index < 0 ? menu.size() - 1 : index);
		assertEquals(screen.getString(titleId), item.getTitle().toString());
		screen.onContextItemSelected(item);
	}

	/** One dialog a test: Robolectric prepares a managed dialog only when it first makes it. */
	private String trackInfo(int position, int textId) {
		rowEntry(position, 0, R.string.audio_context_menu_track_info);
		assertTrue(host.runUntil(() -> screen.showingTrackInfo));
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(textId)).getText().toString();
	}

	@Test
	public void listBuiltAtOncePlaysTheAssetRowAndTheControlsMove() {
		// The manager already reports not loading, since the list comes straight from the station
		// data when the screen is created.
		assertFalse(Radio230803_PlaylistManager.isLoading(screen));
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// The current item is the stream in row 0, titled Stub Radio Two for this station.
		assertEquals("Stub Radio Two", player.getCurrentItem().title);
		assertTrue(player.isStreaming());

		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		assertTrue(host.runUntil(() -> player.isPlaying() && "Station ID".equals(player.getCurrentItem().title)));
		click(R.id.next);
		assertEquals("Song One", player.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Station ID", player.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(player.isPaused());
		click(R.id.stop);
		assertTrue(player.isStopped());

		// Both items are clicked before either mode is checked, so the assertions also show that
		// setting repeat leaves shuffle as it was.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOfTheStreamShowsItsSongAndStatus() {
		assertEquals("Stub Radio Two\n\nBeltetra Stub - Stub Radio Two", trackInfo(0, R.id.title_text));
		// The status view is read from the same dialog trackInfo just opened, as only one dialog
		// is prepared per test.
		String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void trackInfoOfTheAssetShowsItsTags() {
		// trackInfo returns the artist, and the album and year come from the same latest dialog.
		assertEquals("Radio 230803", trackInfo(1, R.id.artist_text));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Station jingles", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void shareOfARowAddsTheAddressOfRemoteTracksOnly() {
		// Row 2 is the remote file, so its address follows the title. Row 1, the asset, shares its
		// title alone.
		rowEntry(2, -1, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, "Song One http://localhost:8765/media/song1.mp3"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		rowEntry(1, -1, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, "Station ID"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// A row with neither title nor address shares the app's name.
		AudioItem unnamed = player.getPlaylist().getItem(1);
		// Both fields are cleared on the live item, so neither a title nor an address can feed the
		// share text.
		unnamed.title = null;
		unnamed.uri = null;
		rowEntry(1, -1, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, AppUtils.getAppName(screen, 0)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Restored in a new process while an asset's tags were read and the manager's status says
	 * loading: the list is not there yet, and the lookup ends without a crash.
	 */
	@Test
	public void assetTrackInfoRestoredWhileTheListLoads() {
		// Selecting track info on the asset puts the screen in the middle of a lookup before its
		// state is saved.
		rowEntry(1, 0, R.string.audio_context_menu_track_info);
		Bundle state = new Bundle();
		// Saved from the live controller, so the bundle carries whatever the screen keeps about
		// that lookup.
		controller.saveInstanceState(state);
		// Writes LOADING under STATUS in the manager's preferences file, so the restored screen
		// finds its list still being built.
		screen.getSharedPreferences("com.beltetra.Radio230803.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", "LOADING").commit();
		// A fresh controller, not AppHost's, creates, starts and resumes a new Radio230803 from
		// the bundle.
		ActivityController<Radio230803> restored = Robolectric.buildActivity(Radio230803.class).setup(state);
		// The device brings back the managed progress dialog; Robolectric does not.
		restored.get().showDialog(3);
		host.settle();
		// With no list yet in which to find the item, the lookup ends without showing track info.
		assertFalse(restored.get().showingTrackInfo);
		// This activity was built outside AppHost, so the test ends its lifecycle itself.
		restored.pause().stop().destroy();
	}
}
