/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus in a volatile field and in a private SharedPreferences file, so the
 * static isLoading, isSaving and isExpanding checks can read progress from any Context without a
 * service reference. A successful load stores its result in the static currentPlaylist, which
 * later expand and save requests read, and which expand replaces. Cancellation arrives through
 * onStartCommand on the main thread and works by flagging the loader and expander the worker
 * thread is using.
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

/**
 * An {@link IntentService} subclass for loading playlists in the background.
 */
public class Radio230801_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.beltetra.Radio230801.PlaylistManager.";
    private static final String EXTRA_BASE = "com.beltetra.PlaylistManager.";

    // Playlist-related actions
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE+ "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_BASE+ "broadcast.ERROR";

    // Name of the SharedPreferences file holding the status
    private static final String PLAYLIST_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);

    // Keys for SharedPreferences
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Mirrors the last value passed to setStatus; broadcasts read this field, while the static
     * queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager used to broadcast results of loading, expanding
    // and saving a Playlist, as well as errors that occurred
    private LocalBroadcastManager broadcastManager;

    // Loader and expander used to load, expand and save a playlist
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * loader or expander the worker thread last stored here.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by an ACTION_CANCEL intent and not cleared in this class, so once set it stays true
     * for the rest of this service instance and later load results are reported as
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    // Current (loaded/expanded) Playlist
    private static Playlist currentPlaylist;

    /**
     * Intent used to asynchronously load a Playlist.
     */
    static Intent createLoadIntent(Context context, String url) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio230801_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, url);
        // A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp,
        // because any value of 0 or less skips the freshness test.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    public Radio230801_PlaylistManager() {
        super("Radio230801_PlaylistManager");
    }

    /**
     * Loads a Playlist, setting the status flag accordingly and only returning
     * a non-null playlist reference upon a successful load-and-parse.
     */
    private Playlist
    loadPlaylist(String url, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Storing the new loader in the shared field lets a cancel that arrives during load()
        // reach this one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startMillisecs = System.currentTimeMillis();
                playlistLoader.load(this,url);
                // A cancelled load sets no status here, so status stays LOADING and null is
                // returned; a failed one sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Age is measured from when this call started; e.g. a timestamp one hour
                    // earlier gives 3,600,000 ms, which passes the default limit of 86,400,000 ms,
                    // whereas a timestamp later than the start gives a negative age and the
                    // playlist counts as STALE.
                    long ageMilliSecs = startMillisecs - playlistLoader.timestamp;
                    if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) {
                        // Only this branch produces a non-null result; the STALE path returns null
                        // even though the load itself succeeded.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // swapping the two catches would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING at once, and the error
        // broadcast carries the filename only when it is non-null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // A fresh loader wraps the playlist being written; keeping it in the shared field
            // while status is SAVING lets onDestroy leave this save running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // SAVED is recorded before the broadcast, so a receiver that calls isSaving no
                    // longer sees a save in progress.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio230801_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Radio230801_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Persists the current PlaylistStatus to SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError, which reads it, reports the status just passed
        // here.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_STATUS, status.name());

                // commit() writes synchronously, so the value is stored before the next step and
                // static readers in other components see it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast error that occurred during loading, expanding and/or persisting
     * the playlist.
     */
    private void broadcastError(String fileName, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first; calling this before setStatus would report the previous
        // state.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * isLoading and isSaving both count EXPANDING as in progress, because an expand request can
     * also end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the last-set PlaylistStatus.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the persisted value rather than a field, so the answer reflects the last commit by
        // any service instance, and UNKNOWN is returned if no status was ever written.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
            // valueOf needs the stored text to be an enum constant name; setStatus only writes
            // status.name(), which keeps that true.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void
    onDestroy() {
        // A loader that is saving is left alone so the file write is not abandoned; any pending or
        // running load or expansion is cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void
    onHandleIntent(Intent intent) {
        Playlist playlist;

        // Runs on the single worker thread, one queued intent at a time; an ACTION_CANCEL intent
        // also reaches here after onStartCommand but matches no branch, so it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours, 86,400,000 ms; createLoadIntent always
                // passes 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Any cancellation signal, including a cancelled expander or the instance-wide
                    // flag, turns the result into CANCELLED_LOADING and overrides whatever status
                    // loadPlaylist left.
                    if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) &&
                            ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored only when the load succeeded and was not cancelled, so a
                                // failed load keeps the earlier playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast that playlist wasn't loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the static playlist left by a prior load or setCurrentPlaylist; with
                // none, the request ends in ERROR_EXPANDING with neither a file name nor an id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four array ids are expected in the intent; the default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes the empty-string test, so with the flag set the
                    // save is still tried and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(savedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources playlistResources = getResources();
                        if (playlistResources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its other metadata, so only the tracks come
                            // from the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] dataUrls = playlistResources.getStringArray(filesResId);
                                String[] titles = playlistResources.getStringArray(titlesResId);
                                String[] descriptions = playlistResources.getStringArray(descriptionsResId);
                                String[] trackTypes = playlistResources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                playlistExpander.date = playlist.date;

                                expandedPlaylist = playlistExpander.addTracks(dataUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during addTracks or build is detected here, afterwards,
                    // and reported with the id read before expansion began.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Broadcast the expanded playlist and save it if requested
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                // Broadcast that playlist was expanded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces currentPlaylist, so a following
                                // ACTION_SAVE writes the expanded version.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, savedFileName);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current when the intent is handled, not when it was sent.
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int
    onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            String actionString = intent.getAction();
            if (ACTION_CANCEL.equals(actionString)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The worker may still be running here, so destruction also goes through
                // onDestroy, which cancels any remaining pending or running work.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
