/*
 * Keeps a copied track list and a current index that advance and previous move according to the
 * shuffle and repeat modes, with -1 meaning no current track. PlaylistExpander builds a Playlist
 * either directly from resource arrays or by fetching playlist files and putting their entries in
 * place of the file. PlaylistLoader saves a playlist as JSON and reads it back in two calls, load
 * and then readPlaylist. Both helpers keep a volatile state so another thread can cancel them, and
 * the shuffle order of every playlist comes from one static Random.
 */
package com.beltetra;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
	/**
	 * PlaylistLoader.save does not write this field, so a playlist read back starts as Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 when there is no current track; setCurrentIndex stores any value, and the getters treat
	 * an index out of range as no track.
	 */
	private int currentIndex;

	public Playlist(String id, List<AudioItem> items) {
		this.id = id;
		// Copies the list, so later changes to the caller's list do not reach the playlist.
		this.items = new ArrayList<AudioItem>(items);
		// An empty list starts with no current track.
		this.currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	/**
	 * Prepares the shared state the playlist tests and the shuffle order use.
	 */
	public static void initialize() {
		// Created lazily; advance calls this itself, so shuffling works without an earlier call.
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
		// Scans only as far as the shorter array, so a type that has no file entry is ignored.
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
			// Compares with isSameAs, so when the list holds duplicates the first match wins.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
			// has no uri.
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
		// Keeps the index so the same track plays again; only TRACK_ENDED with a valid current
		// track repeats.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			initialize();
			// With a valid current track it draws one of size - 1 values and shifts those at or
			// above the current index up by one, so the current track is never picked and the
			// others are equally likely. Example: with size 5 and current 2, a draw of 0 or 1
			// stays, 2 becomes 3 and 3 becomes 4. With no current track, any of the 5 may come.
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
		// From -1 this goes to the else branch and picks the last or the first track; an empty
		// list is left as it is.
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
		// The cheap checks come first, so the track-by-track comparison runs only for equal ids
		// and sizes.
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
		// Reference identity, unlike isSamePlaylist: an equal copy read from disk does not match.
		return this == other;
	}

	/**
	 * Saves a playlist as JSON in the app's files dir and reads it back. Used by the playlist
	 * managers on their worker thread; the state lets another thread cancel a load.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so that a CANCELLED written by another thread is seen by the loading thread;
		 * nothing in this class sets CANCELLED itself.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the read playlist was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Opens the file and reads its header (the save time). A missing file throws
		 * FileNotFoundException; a file that is no saved playlist leaves the loader failed.
		 */
		public void load(Context context, String file) throws IOException {
			state = LoaderState.RUNNING;
			// The whole file from the app's private files dir is read into memory before parsing.
			try (FileInputStream in = context.openFileInput(file)) {
				json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
				// A file without a numeric timestamp throws JSONException and fails the loader.
				timestamp = json.getLong("timestamp");
				// DONE here means only that the header was read; readPlaylist parses the tracks
				// later.
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				json = null;
				finish(LoaderState.FAILED);
			}
		}

		/**
		 * The playlist read by load(), or null when nothing was read.
		 */
		public Playlist readPlaylist(Context context) {
			// Null when load was not called or failed, or when the loader was cancelled in the
			// meantime.
			if (json == null || isCancelled()) {
				return null;
			}
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					// optString with a null default gives null for a missing key, and save leaves
					// null fields out because JSONObject.put with a null value removes the key, so
					// they come back as null. The type is required: a missing one throws
					// JSONException, an unknown name throws IllegalArgumentException, and either
					// fails the whole read.
					AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
							entry.optString("uri", null), AudioItem.TrackType.valueOf(entry.getString("type")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(json.optString("id", null), items);
				result.title = json.optString("title", null);
				result.folder = json.optString("folder", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.image = json.optString("image", null);
				result.date = json.optString("date", null);
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// Restored as saved, without a range check; an index beyond the list just gives no
				// current track.
				result.setCurrentIndex(json.getInt("currentIndex"));
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoaderState.FAILED);
				return null;
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String file) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject out = new JSONObject();
				// The time of the write, which load reads back as timestamp.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("folder", playlist.folder);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("image", playlist.image);
				out.put("date", playlist.date);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("uri", item.uri);
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					entry.put("type", item.type.name());
					array.put(entry);
				}
				out.put("items", array);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (FileOutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE)) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				// Wrapped so that callers handle a single exception type.
				throw new IOException(e);
			}
		}

		/** A cancel from another thread wins over the end state. */
		private void finish(LoaderState end) {
			// Example: a cancel set while save is writing keeps CANCELLED instead of DONE, so the
			// caller sees the cancel.
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Builds a Playlist from a station's track arrays (files, titles, descriptions, track types).
	 * A screen builds its list from the resource arrays as they are; a playlist manager, on its
	 * worker thread, also expands each entry of type "playlist" by fetching the .pls or .m3u file
	 * and putting its entries in its place.
	 */
	public static class PlaylistExpander {

		private enum State {
			PENDING, RUNNING, DONE, CANCELLED
		}

		public String id;
		public String title;
		/** Asset folder of the station's asset tracks; becomes Playlist.folder. */
		public String path;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String image;
		public String date;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel is called from a thread other than the one running addTracks.
		 */
		private volatile State state = State.PENDING;
		/**
		 * Set by any playlist file that could not be fetched; build then returns null even though
		 * the other tracks were added.
		 */
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the station's tracks from its resource arrays, without fetching playlist files.
		 */
		public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descriptions = res.getStringArray(descriptionsId);
			String[] types = res.getStringArray(typesId);
			// titles, descriptions and types may be shorter than files, and their missing entries
			// read as "".
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
						AudioItem.TrackType.fromName(entry(types, i))));
			}
			return this;
		}

		/**
		 * Adds the tracks, fetching each playlist file and adding its entries instead. Runs
		 * until done or cancelled; a playlist file that can't be fetched fails the expansion.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			// Cancellation is checked before each entry; tracks added so far stay, but build
			// returns null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(types, i));
				if (type == AudioItem.TrackType.PLAYLIST) {
					try {
						readPlaylistFile(files[i], entry(descriptions, i));
					} catch (IOException e) {
						// The loop goes on after a failure, although build will return null.
						failed = true;
					}
				} else {
					items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
				}
			}
			// A cancel leaves the state CANCELLED instead of DONE.
			if (!isCancelled()) {
				state = State.DONE;
			}
			return this;
		}

		/**
		 * The playlist, or null when cancelled or when a playlist file failed.
		 */
		public Playlist build() {
			if (isCancelled() || failed) {
				return null;
			}
			Playlist playlist = new Playlist(id, items);
			playlist.title = title;
			playlist.folder = path;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.image = image;
			playlist.date = date;
			return playlist;
		}

		/**
		 * Reads a .pls ("FileN=" and "TitleN=" lines) or .m3u ("#EXTINF:length,title" before each
		 * address) file. An entry with an audio file's extension is a file, any other a stream.
		 */
		private void readPlaylistFile(String url, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200 throws, which marks the expansion failed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				List<String> uris = new ArrayList<String>();
				List<String> names = new ArrayList<String>();
				String pendingTitle = null;
				boolean pls = false;
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				// Lines before "[playlist]" are read as M3U and lines after it as PLS; the loop
				// also stops on a cancel.
				for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
					line = line.trim();
					int equals = line.indexOf('=');
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if (pls) {
						if (line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
							// Example: "File2=a.mp3" gives index 1, so uris becomes [null,
							// "a.mp3"] until a File1 line fills slot 0.
							setAt(uris, plsIndex(line, 4, equals), line.substring(equals + 1).trim());
						} else if (line.regionMatches(true, 0, "Title", 0, 5) && equals > 5) {
							setAt(names, plsIndex(line, 5, equals), line.substring(equals + 1).trim());
						}
					} else if (line.startsWith("#EXTINF:")) {
						pendingTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Inserting at uris.size() keeps names aligned with uris; pendingTitle is
						// null when no #EXTINF came first. Example: "#EXTINF:120,Morning" followed
						// by "a.mp3" gives a track named "Morning".
						names.add(uris.size(), pendingTitle);
						uris.add(line);
						pendingTitle = null;
					}
				}
				for (int i = 0; i < uris.size(); i++) {
					String uri = uris.get(i);
					// A PLS number that has a Title but no File line leaves a null slot, which is
					// skipped here.
					if (uri == null) {
						continue;
					}
					// A track without a title is named by its uri.
					String name = i < names.size() && names.get(i) != null ? names.get(i) : uri;
					items.add(new AudioItem(name, description, uri, isAudioFile(uri) ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM));
				}
			} finally {
				connection.disconnect();
			}
		}

		private static int plsIndex(String line, int start, int equals) {
			try {
				// Example: "File10" with start 4 parses "10" to index 9; anything that is not a
				// number gives -1, and the line is ignored.
				return Integer.parseInt(line.substring(start, equals).trim()) - 1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		private static void setAt(List<String> list, int index, String value) {
			if (index < 0) {
				return;
			}
			// Pads with nulls so that a PLS entry can be placed at its number before the lower
			// numbers are seen.
			while (list.size() <= index) {
				list.add(null);
			}
			list.set(index, value);
		}

		private static boolean isAudioFile(String uri) {
			// The query string is dropped first, so "a.mp3?x=1" counts as an audio file.
			String path = uri.toLowerCase();
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			return path.endsWith(".mp3") || path.endsWith(".ogg") || path.endsWith(".m4a") || path.endsWith(".aac")
					|| path.endsWith(".wav") || path.endsWith(".flac");
		}

		private static String entry(String[] array, int index) {
			// A missing or short array gives "" instead of null or an exception.
			return array != null && index < array.length ? array[index] : "";
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			// addTracks and readPlaylistFile stop at their next check; an HTTP read already under
			// way is not interrupted.
			state = State.CANCELLED;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Stops at the end of the stream; a read that returns 0 also ends it.
		for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
