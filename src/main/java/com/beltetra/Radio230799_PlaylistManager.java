/*
 * An IntentService that runs playlist jobs one at a time on its worker thread: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources, and saves a playlist
 * to a file. Each job records its progress as a PlaylistStatus, held in a field and also written
 * to SharedPreferences, so the static queries such as isLoading can read it through any context.
 * Results go out as local broadcasts that carry the filename, the playlist id or the status name.
 * The loaded or expanded playlist is kept in a static field that the expand and save actions read,
 * so they need an earlier load, expand or setCurrentPlaylist call. A cancel intent is caught in
 * onStartCommand on the main thread, where it sets flags that the worker checks after each step.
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

public class Radio230799_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_PREFIX = "com.beltetra.Radio230799.PlaylistManager";
	private static final String ACTION_LOAD   = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * The action prefix doubles as the preferences file name, and STATUS_PREF_NAME is the single
	 * key written inside it.
	 */
	private static final String SHARED_PREF_KEY = ACTION_PREFIX;
	private static final String STATUS_PREF_NAME = "STATUS";

	private static final String EXTRA_PREFIX = "com.beltetra.PlaylistManager";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * A max age of zero or less turns the staleness check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MSEC = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it must be
	 * volatile to be seen there.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with the static
	 * getCurrentPlaylist and setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced by the worker for each job and cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio230799_PlaylistManager() {
		super("Radio230799_PlaylistManager");
	}

	/**
	 * Passing 0 switches the age check off; without this extra, onHandleIntent falls back to one
	 * day.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio230799_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, finds no file or finds a stale file, and the
	 * status set here tells the caller which case it was.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long loadStartMilliseconds = System.currentTimeMillis();
				this.loader.load(this,filename);
				// A cancel leaves status untouched; onHandleIntent detects it afterwards and
				// reports it.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Loading was cancelled or interrupted
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Age is measured from the start of this load back to the loader's timestamp.
				// Example: start at 10,000 ms and timestamp 4,000 gives an age of 6,000; with a
				// max of 5,000 this is STALE. A timestamp later than the start gives a negative
				// age, which also counts as STALE.
				final long ageMilliseconds = loadStartMilliseconds - this.loader.timestamp;
				if ((maxAgeMilliseconds > 0) && ((ageMilliseconds  < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told here, before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING and nothing is
	 * written. Otherwise this.loader is replaced by one wrapping the playlist, so a later cancel
	 * targets this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
				(filename == null) ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			// This is pretty much impossible
			return;
		}
		try {
			this.loader.save(this,filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after, from any context, sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences preference = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (preference != null) {
			SharedPreferences.Editor editor = preference.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_NAME, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is included so receivers can tell which kind of failure happened;
	 * null filename or id extras are left out.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.EXPANDING) ||
				(status == PlaylistStatus.LOADING));
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.EXPANDING) ||
				(status == PlaylistStatus.SAVING));
	}

	/**
	 * With no stored key the result is UNKNOWN; otherwise the stored enum name is turned back into
	 * its constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preference = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (preference != null) {
			if (preference.contains(STATUS_PREF_NAME)) {
				status = PlaylistStatus.valueOf(preference.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every job sends broadcasts through this manager, and onCreate runs before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so onDestroy does not cancel a
		// write in progress.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() ||
						this.loader.isPending()) {
					// Request cancellation of the loading
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() ||
					this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 86,400,000 ms (one day), which fits in an int before widening to
				// long.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MSEC, 1000 *60 *60 *24);
				if ((filename == null) ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Check if loading has been cancelled
					if (this.cancelled ||
							((this.loader != null) && this.loader.isCancelled()) ||
							((this.expander != null) && this.expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// An id of 0 means the extra was not given; callers must supply all four array
					// ids for getStringArray to find them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns the save off here; a missing filename still
					// passes and is rejected inside savePlaylist as ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Build the full track list from the string array resources
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The header fields of the current playlist are copied so the
								// expanded playlist keeps them.
								this.expander.author = currentPlaylist.author;
								this.expander.image = currentPlaylist.image;
								this.expander.description = currentPlaylist.description;
								this.expander.date = currentPlaylist.date;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check if expansion has been cancelled
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the playlist that currentPlaylist still holds, since
						// it is replaced by the expanded one only below.
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist,filename);
						}
					} else if (!this.cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Not used: cancellation is handled by onStartCommand()
			}
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel takes effect while a
	 * job is still running on the worker instead of waiting in the queue behind it.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startid) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel any active task.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is also queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startid);
	}
}
