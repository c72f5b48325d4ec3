package com.beltetra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one queued intent at a time on a worker thread. Status is also written to
 * shared preferences, so other components can read it through readStatus() without binding.
 */
public class Radio230804_PlaylistManager extends IntentService {

	// The current Playlist, set when a Playlist has been loaded or expanded.
	private static Playlist currentPlaylist;
	// Wake up to these actions from other components within the app.
	private static final String LOAD = getActionPrefix() + "action.LOAD";
	private static final String EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String SAVE = getActionPrefix() + "action.SAVE";
	private static final String CANCEL = getActionPrefix() + "action.CANCEL";
	// Broadcast these actions to local entities (i.e. other non-exported components within the application).
	private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	// Extras for intents to issue commands to the PlaylistManager via startService().
	private static final String EXTRA_FILENAME = "com.beltetra.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.beltetra.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.beltetra.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Extras for local broadcasts (i.e. broadcasts within the application).
	private static final String EXTRA_STATUS = "com.beltetra.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.beltetra.PlaylistManager.extra.PLAYLIST_ID";
	// Preferences tags.
	private static final String PREFS = "com.beltetra.Radio230804.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Keeping a reference to the running loading or saving process so we can cancel it.
	private volatile Playlist.PlaylistLoader loader;
	// Keeping a reference to the running expanding process so we can cancel it.
	private volatile Playlist.PlaylistExpander expander;
	// Whether we should terminate.
	private volatile boolean cancelled;
	// Broadcaster of to-the-application broadcasts.
	private LocalBroadcastManager broadcaster;

	public Radio230804_PlaylistManager() {
		super("Radio230804_PlaylistManager");
	}

	// Create an explicit intent which directs onHandleIntent() to request a Playlist load.
	static Intent createLoadIntent(final Context context, final String filename){
		final Intent intent = new Intent(LOAD, null, context, Radio230804_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist(). An intent without this
		// extra falls back to one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Load a Playlist from the given file and return it
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// Stays null unless the file loads and passes the age check. Status is STALE, NOT_FOUND or
		// ERROR_LOADING for those outcomes.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so age is measured from the time of the request, not
				// from when loading ends.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// With a one-day limit (86,400,000 ms), a file dated 90,000,000 ms before
					// start is stale. A negative age means the file's date lies after start, which
					// also counts as stale.
					final long fileAge = start - loader.timestamp;
					// A max age of 0 or less skips the check, so any file date is accepted.
					if ((max_age_millisecs > 0) && ((fileAge < 0) || (fileAge > max_age_millisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// Prefix of the action and broadcast names handled by this service.
	public static String getActionPrefix() {
		return "com.beltetra.Radio230804.PlaylistManager.";
	}

	// This is static so that this class can do it, and AudioService can do it, but no easy way for other clients to change it.
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	// Save the given Playlist to a file.
	private void savePlaylist(Playlist pl, String filename) {
		// Cleared once the Playlist has been saved.
		boolean error = true;
		// Check we have something to save and it has a name.
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					final Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		// Send broadcast.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Write through to volatile.
		this.status = status;
		// Update preferences so that dialogs etc. can update.
		final SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlist_id) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as saving, since an expand may be followed by a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// valueOf() throws if the stored name is not a PlaylistStatus constant, so renaming a
		// constant breaks values already stored.
		if ((null != prefs) && (prefs.contains(PREFS_STATUS))) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get broadcaster for LocalBroadcasts within the app.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field holds both load and save work. A save in progress is deliberately not
		// cancelled here.
		if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
			// Force loader to cancel processing.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			// Force expander to cancel processing.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Work out what we've been requested to do.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Load the Playlist and broadcast the outcome.
				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist pl = loadPlaylist(filename, max_age_millisecs);
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled()))
									&& ((expander == null) || (!expander.isCancelled()))) {
						if (null != pl) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers that call getCurrentPlaylist()
							// get the new Playlist.
							currentPlaylist = pl;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(loadedIntent);
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Reports the status left by loadPlaylist(), such as STALE or
							// NOT_FOUND.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Pick up the Playlist to expand.
				final Playlist original = currentPlaylist;
				if (null != original) {
					final String id = original.id;
					// All four resource ids must be supplied. 0 is never a valid resource id, and
					// getStringArray() throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, it reaches
					// savePlaylist(), which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist pl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					} else {
						final Resources res = getResources();
						if (null != res) {
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = original.description;
								expander.author = original.author;
								expander.image = original.image;
								expander.date = original.date;
								pl = expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Checked after addTracks(), so a cancel that arrives mid-expansion discards
					// the result.
					if ((expander != null) && (expander.isCancelled())) {
						// Request has been abandoned. Abort straight away.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (null != pl) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original Playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(original);
						// Set and return the Playlist if we expanded it ok.
						if (null != pl) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Check if we've been asked to save the expanded Playlist once we're done expanding it.
						if (saveAfterExpanding) {
							// savePlaylist() overwrites EXPANDED with SAVED or ERROR_SAVING.
							savePlaylist(pl, filename);
						}
					} else if (!cancelled) {
						// Expanded playlist is null. No intent to broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No Playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL.equals(action)) {
				// We handle the cancel in onStartCommand(), since that's the only way it will get
				// executed in a timely fashion.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent) && (CANCEL.equals(intent.getAction()))) {
			// onStartCommand() runs on the main thread as soon as the intent arrives, so these
			// flags reach work already running on the worker thread.
			cancelled = true;
			// Force loader to cancel processing.
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Force expander to cancel processing.
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// CANCEL is still passed on and queued, so it also reaches onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
