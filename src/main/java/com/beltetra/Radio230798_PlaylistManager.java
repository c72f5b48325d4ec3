/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a status in a volatile field
 * and also in SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can
 * read it from any context without a service instance. The playlist that was loaded or expanded is
 * kept in a static field, so EXPAND and SAVE work on whatever the last LOAD, EXPAND or
 * setCurrentPlaylist stored. A CANCEL intent is handled on the main thread in onStartCommand while
 * a job may still be running on the worker, and it sets flags that the worker checks.
 */
package com.beltetra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio230798_PlaylistManager extends IntentService {
    /**
     * setStatus writes the status enum's name under this file and key, and readStatus reads it
     * back, so the two must keep using the same pair.
     */
    private static final String SHAREDPREFS_FILENAME = "com.beltetra.Radio230798.PlaylistManager";
    private static final String SHAREDPREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.beltetra.Radio230798.PlaylistManager.";

    /**
     * Every action and broadcast string below begins with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Set in onCreate; LocalBroadcastManager delivers only to receivers inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // Actions
    /*package*/ static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /*package*/ static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /*package*/ static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand; its branch in onHandleIntent does nothing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Action broadcasts
    /*package*/ static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /*package*/ static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String  BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /*package*/ static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_PREFIX = "com.beltetra.PlaylistManager.";

    // ... for LOAD
    /*package*/ static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Maximum file age in milliseconds. When the extra is absent, onHandleIntent uses one day;
     * zero or a negative value turns the age check off in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // ... for EXPAND
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Like the files extra, these are string-array resource ids; each defaults to 0 when the extra
     * is absent, so callers of EXPAND must supply all four.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when a filename extra is present and not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // ... common (error messages, etc.)
    /*package*/ static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /*package*/ static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long.
     */
    private static final long MILLISECS_IN_1_DAY = 1000 * 60 * 60 * 24;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker; nothing in this class
     * clears it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Each job replaces these, and onStartCommand and onDestroy reach into them to cancel the
     * running work.
     */
    private volatile Playlist.PlaylistLoader fileManager;
    private volatile Playlist.PlaylistExpander expander;

    /* Kept static so that the playlist outlives the service instance */
    private static Playlist currentPlaylist;

    /**
     * The name given to super becomes the name of the IntentService worker thread.
     */
    public Radio230798_PlaylistManager() {
        super("Radio230798_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so loadPlaylist accepts the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio230798_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND; after
     * a cancel the status is left at LOADING. Example with maxAge 86,400,000: a timestamp 2 hours
     * old gives timeDiff 7,200,000, which is accepted; one 25 hours old gives 90,000,000, which is
     * STALE. A timestamp in the future makes timeDiff negative, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // (re)create fileManager
        fileManager = new Playlist.PlaylistLoader();
        if (fileManager != null) {
            Playlist playlist = null;
            try {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileManager.load(this, filename);
                if (!fileManager.isCancelled() && !fileManager.hasFailed()) {
                    // The loader's timestamp is compared directly with System.currentTimeMillis,
                    // so it is treated as epoch milliseconds.
                    long timeDiff = now - fileManager.timestamp;
                    if (maxAge <= 0L || (timeDiff >= 0L && timeDiff <= maxAge)) {
                        // Load the playlist
                        playlist = fileManager.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Save as current playlist in AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileManager.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } else {
            return null;
        }
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE jobs use, without changing status or
     * sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, and so does an
     * IOException from save. Either way one error broadcast carries the filename, which may be
     * null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileManager. While status is SAVING, onDestroy does not mark this loader as
            // cancelled.
            fileManager = new Playlist.PlaylistLoader(playlist);
            if (fileManager == null) {
                return;
            }
            try {
                fileManager.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // continue on
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save the status in SharedPreferences
        SharedPreferences settings = getSharedPreferences(SHAREDPREFS_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHAREDPREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is read when the broadcast is built, so callers must call setStatus first or
     * receivers get the previous status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These static queries read SharedPreferences, not the instance field, so they report the last
     * stored status even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name of PlaylistStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Read the status from shared preferences
        SharedPreferences settings = context.getSharedPreferences(SHAREDPREFS_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(SHAREDPREFS_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(SHAREDPREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so the broadcaster is ready
        // for every job.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loader is cancelled by setting its state field directly, and only while status is
        // not SAVING.
        if ((status != PlaylistStatus.SAVING) && (fileManager != null) && (fileManager.isPending() || fileManager.isRunning())) {
            // cancel the loader, if we are not in the middle of saving
            fileManager.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // cancel expanding
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a CANCEL reaches the current job
        // without waiting in the queue. The intent is still passed to super and is later queued
        // for onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel
                cancelled = true;
                if (fileManager != null) {
                    fileManager.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
        	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max age is 1 day
        	    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_1_DAY);
        	    if (filename != null && !"".equals(filename)) {
        	        Playlist playlist = loadPlaylist(filename, maxAge);

                    // If not cancelled, fire event
                    if(!cancelled && (fileManager == null || !fileManager.isCancelled()) &&
                       (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // fire event:
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Keep it as the current playlist
                                currentPlaylist = playlist;

                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // fire error event
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers the reason: NOT_FOUND, STALE or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // fire 'cancelled loading' event
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
        	    } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
        	    }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                boolean saveAfterExpanding = false;

                // Read current playlist from static variable
                playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // getIntExtra falls back to 0 for each missing id.
                    int filesResId = intent. getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent. getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent. getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent. getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read. The playlist is cleared so the
                    // success branch below is skipped, and the error is broadcast only once
                    // because the later error branch also requires cancelled to be false.
                    if (cancelled) {
                        // fire 'cancelled expanding' event
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it while tracks are being added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String files[] = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descriptions[] = res.getStringArray(descriptionsResId);
                                final String trackTypes[] = res.getStringArray(trackTypesResId);

                                // The expander is built from only id and title, so the remaining
                                // metadata is copied across.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expander.date = playlist.date;

                                // The built playlist replaces the local one; currentPlaylist still
                                // holds the playlist from before the expand.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel that arrives during addTracks or build throws away the built
                    // playlist, even if build returned one.
                    if (expander != null && expander.isCancelled()) {
                        // fire 'cancelled expanding' event
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast error
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Save as prev playlist in AudioService
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep it as the current playlist
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Now save, if requested
                        if (saveAfterExpanding) {
                            // Status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, and a second broadcast follows the EXPANDED one.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // broadcast error
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is nothing to expand until a LOAD has succeeded or setCurrentPlaylist
                    // has been called.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // broadcast error
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                Playlist playlist = null;

                // Set before savePlaylist checks its arguments, so a null playlist or filename
                // moves status from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Load current playlist from static var
                playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
