/*
 * Exercises Playlist directly, with no service: how the index moves under each repeat and shuffle
 * mode, the two sameness checks isSamePlaylist and matches, lookup by URI, and isExpandable over a
 * station's resource arrays.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Two files then a live stream, so index 2 is the last track.
	 */
	private static Playlist threeTracks(String id) {
		return new Playlist(id, Arrays.asList(
				new AudioItem("One", "", "http://localhost:8765/media/song1.mp3", AudioItem.TrackType.FILE),
				new AudioItem("Two", "", "http://localhost:8765/media/song2.mp3", AudioItem.TrackType.FILE),
				new AudioItem("Live", "", "http://localhost:8765/stream/radio1", AudioItem.TrackType.STREAM)));
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		// Before any repeat mode is set, a manual advance from the last track wraps to 0, previous
		// at 0 stays at 0, and a track ending on the last one leaves index -1.
		Playlist playlist = threeTracks("a");
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: a track ending at 2 moves to 0, and previous from 0 goes
		// back to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK repeats only when a track ends; a manual advance still moves on.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMovesToAnotherTrack() {
		Playlist playlist = threeTracks("a");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean[] seen = new boolean[3];
		// Sixty shuffled advances must each land on a valid index other than the one before, and
		// between them reach all three tracks.
		for (int i = 0; i < 60; i++) {
			int before = playlist.getCurrentIndex();
			playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
			assertNotEquals(before, playlist.getCurrentIndex());
			seen[playlist.getCurrentIndex()] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}

	@Test
	public void samePlaylistIsSameIdAndTracksWhileMatchesIsTheVeryList() {
		Playlist playlist = threeTracks("a");
		Playlist.initialize();
		assertTrue(playlist.isSamePlaylist(threeTracks("a")));
		assertFalse(playlist.isSamePlaylist(threeTracks("b")));
		// The same id with a one-item list is not the same playlist.
		assertFalse(playlist.isSamePlaylist(new Playlist("a", Arrays.asList(playlist.getItem(0)))));
		assertTrue(playlist.matches(playlist));
		// matches holds only for the very same object; an equal new list fails it.
		assertFalse(playlist.matches(threeTracks("a")));
		assertEquals(2, playlist.indexOfUri("http://localhost:8765/stream/radio1"));
	}

	@Test
	public void aStationWithAPlaylistFileIsExpandable() {
		Context context = RuntimeEnvironment.getApplication();
		// The first array is read as track types and the second as files.
		assertTrue(Playlist.isExpandable(context, R.array.Radio230798_track_types, R.array.Radio230798_track_files));
		// Read as types, the titles name no playlist.
		assertFalse(Playlist.isExpandable(context, R.array.Radio230798_track_titles, R.array.Radio230798_track_files));
	}
}
