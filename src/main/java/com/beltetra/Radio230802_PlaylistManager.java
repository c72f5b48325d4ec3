/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping one static
 * current playlist and reporting each outcome through local broadcasts. onHandleIntent dispatches
 * on the LOAD, EXPAND and SAVE actions built from getActionPrefix. Each path records a
 * PlaylistStatus both in a field and in a private preferences file, so the static isLoading,
 * isExpanding and isSaving checks can read it through any ContextWrapper. A CANCEL action is
 * caught in onStartCommand on the main thread, which marks the flag, loader and expander as
 * cancelled; the worker checks them after its load or expansion returns.
 */
package com.beltetra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio230802_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; it is replaced by load and expand results and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by loading and saving, since savePlaylist also assigns it; cancellation from the main
	 * thread reaches whichever job set it last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio230802_PlaylistManager() {
		super("Radio230802_PlaylistManager");
	}

	/**
	 * The STATUS extra carries the status set just before, so receivers can tell cancellation, bad
	 * input and failed saves apart; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String location, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.beltetra.PlaylistManager.extra.STATUS", status.name());
		if (location != null) intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", location);
		if (playlistId != null) intent.putExtra("com.beltetra.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file is the action prefix without its trailing dot,
		// "com.beltetra.Radio230802.PlaylistManager"; setStatus must use the same
		// name.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		// Only setStatus writes this key, and it always stores an enum name, so valueOf gets a
		// valid constant.
		if (prefs != null && prefs.contains("STATUS")) result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * commit writes synchronously, so the stored status is already on disk when the broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return "com.beltetra.Radio230802.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A maxAge of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context appContext, String location) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, appContext, Radio230802_PlaylistManager.class);
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", location);
		intent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left running while saving, so destroying the service does not stop a write
		// in progress.
		if (status != PlaylistStatus.SAVING
				&& loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String location = intent.getStringExtra("com.beltetra.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours.
				final long maxAge = intent.getLongExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (location != null && !"".equals(location)) {
					Playlist playlist = loadPlaylist(location, maxAge);
					// Cancellation wins over a result: a playlist that did load is discarded and
					// reported as CANCELLED_LOADING.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(location, null);
					} else if (playlist != null) {
						handlePlaylistLoaded(playlist, location);
					} else {
						// Here loadPlaylist has already set the reason, such as STALE, NOT_FOUND
						// or ERROR_LOADING, and that status goes out in the STATUS extra.
						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.beltetra.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", location);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(location, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String currentPlaylistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Missing resource ids default to 0 and are passed to getStringArray as they
					// are.
					int filesResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String location = intent.getStringExtra("com.beltetra.PlaylistManager.extra.FILENAME");
					// A null location passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(location) 
							&& intent.getBooleanExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander takes id and title in its constructor; the remaining
							// metadata is copied from the source before tracks are added.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filesArray = r.getStringArray(filesResId);
								String[] titlesArray = r.getStringArray(titlesResId);
								String[] descsArray = r.getStringArray(descsResId);
								String[] trackTypesArray = r.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.date = playlist.date;
								expander.image = playlist.image;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descsArray, trackTypesArray).build();
							}
						}
					}
					// Checked after build, so a cancel that lands during addTracks still discards
					// the expanded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist before expansion; currentPlaylist
						// becomes the expanded one in handlePlaylistExpanded.
						AudioService.onPlaylistExpanded(playlist);
						handlePlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, location);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports ERROR_SAVING when there is no current playlist or the
				// filename is null or empty.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.beltetra.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	private void handlePlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent resultIntent = new Intent();
			resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting, so receivers that call getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			resultIntent.putExtra("com.beltetra.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}

	private void handlePlaylistLoaded(Playlist playlist, String location) {
		if (playlist != null) {
			Intent resultIntent = new Intent();
			resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			resultIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", location);
			resultIntent.putExtra("com.beltetra.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}
	
	private Playlist loadPlaylist(String location, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age counts from the start of the load and not from its
				// end.
				long now = System.currentTimeMillis();
				loader.load(this, location);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
					// exceeds maxAge, so the status becomes STALE and null is returned.
					long age = now - loader.timestamp;
					// A positive maxAge rejects playlists that are too old or dated in the future
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The caller's status is replaced by SAVING, then by SAVED or ERROR_SAVING; the new loader
	 * wraps the playlist and does the write.
	 */
	private void savePlaylist(Playlist playlist, String location) {
		if (playlist != null && location != null && !"".equals(location)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, location);
					setStatus(PlaylistStatus.SAVED);
					Intent resultIntent = new Intent();
					resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", location);
					broadcastManager.sendBroadcast(resultIntent);
					// Only a successful save returns here; null input, an empty location or an
					// IOException all fall through to the error report.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(location, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread rather than queued, so it can act while
			// onHandleIntent is busy; the CANCEL intent is still queued by super and matches no
			// branch there.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
