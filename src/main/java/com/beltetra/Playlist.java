package com.beltetra;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one station with the current track, the shuffle and repeat modes and the player
 * state last saved with it. Handed by reference between a screen, its playlist manager and the
 * AudioService.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Why the playlist moves on: the user asked for the next track, or the current one ended.
	 */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/**
	 * How a screen's playlist is refreshed.
	 */
	public enum LoadMode {
		AUTOMATIC
	}

	/** Shared source of the shuffle order; made by initialize(). */
	private static Random random;

	public String id;
	public String title;
	/** Asset folder of the station's asset tracks. */
	public String folder;
	public String description;
	public String author;
	public String image;
	public String date;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;

	public Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = new ArrayList<AudioItem>(items);
		this.currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	/**
	 * Prepares the shared state the playlist tests and the shuffle order use.
	 */
	public static void initialize() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when the station lists a playlist file (type "playlist"), whose entries the playlist
	 * manager must fetch and expand.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayId);
		String[] files = res.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track by the modes. A track that ended is played again in ONE_TRACK. In
	 * SHUFFLE the next track is any other one. Past the last track the list starts over in
	 * ALL_TRACKS or when the user asked; otherwise there is no current track (-1).
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			initialize();
			int next = random.nextInt(isValidIndex(currentIndex) ? items.size() - 1 : items.size());
			currentIndex = isValidIndex(currentIndex) && next >= currentIndex ? next + 1 : next;
		} else if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			currentIndex = -1;
		}
	}

	/**
	 * Moves to the track before the current one; before the first comes the last in ALL_TRACKS,
	 * else the first stays.
	 */
	public void previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if (!items.isEmpty()) {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
	}

	/**
	 * The same list: same id and the same tracks in the same order.
	 */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The very list this one is, as a screen holds it.
	 */
	public boolean matches(Playlist other) {
		return this == other;
	}
}
