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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service as needed using {@link Intent} objects with specified action
 * names.</p>
 */
public class Radio230803_PlaylistManager extends IntentService {

    // ************************************************************
    //
    // Intents to process
    //
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * The extra keys are fixed strings, not built from getPrefix(), so changing the prefix renames
     * actions and broadcasts but leaves these keys unchanged.
     */
    private static final String EXTRA_FILENAME = "com.beltetra.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.beltetra.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.beltetra.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.beltetra.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.beltetra.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is stored here as the enum constant's name(). getStatus() reads it back with
     * valueOf(), so renaming a PlaylistStatus constant makes an already stored value throw
     * IllegalArgumentException.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.beltetra.Radio230803.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // ************************************************************
    //
    // Actions we broadcast (by sending Intents)
    //
    private static final String NOTIFY_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String NOTIFY_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String NOTIFY_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String NOTIFY_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String NOTIFY_FAILED =
            getPrefix() + "broadcast.ERROR";

    // ************************************************************
    //
    // Fields (members)
    //
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // The current playlist.
    private static Playlist currentPlaylist;

    // true if the user requests cancellation
    // and has not yet received notification of
    // the result of that cancellation
    private volatile boolean cancelled;

    // Used to notify the rest of the app that Playlists are ready
    private LocalBroadcastManager broadcaster;

    // Use the SharedPreferences to save the status.
    // This way, any activity, no matter how much destroyed and
    // recreated it is, can find out the status of any and all loading
    // or saving that is going on.

    // Use volatile, so that setStatus() writes are always seen
    // by reads from other threads.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // ************************************************************
    //
    // Constructors

    /**
     * <p>Creates a PlaylistManager.</p>
     */
    public Radio230803_PlaylistManager() {
        // Names the single worker thread on which every onHandleIntent() call runs, one intent at
        // a time.
        super("Radio230803_PlaylistManager");
    }   // end default constructor

    // ********************************************************
    //
    // Constants
    //
    // Prefix of the actions and broadcasts of this service
    public static String getPrefix() {
        return "com.beltetra.Radio230803.PlaylistManager.";
    }

    // ********************************************************************
    //
    // Operations beyond the onWhateverEvent() operations
    //

    // Creates an intent that loads the given file, whatever its age.
    static Intent createLoadIntent(Context c, String remoteFilename) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, c,
                Radio230803_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, remoteFilename);
        // 0 means no age limit, because loadPlaylist() checks age only when the limit is positive.
        // Without this extra, onHandleIntent() falls back to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }   // end createLoadIntent()

    /**
     * <p>Loads a playlist from the given file.</p>
     *
     * @param filenamePath the name or path of the file
     * @param maxAgeMilliseconds the maximum age of the file
     *                           (no limit if not positive)
     * @return the playlist,
     * or null if one couldn't be loaded
     */
    private Playlist loadPlaylist(String filenamePath, long maxAgeMilliseconds) {

        // Stays null when the file is stale, missing or unreadable, or when the loader ends
        // cancelled or failed. In those last two cases the status is left as it was.
        Playlist playlist = null;
        // Stored in the field, so onDestroy() and a cancel in onStartCommand() act on this loader
        // while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Read before loading, so time spent loading does not add to the age. Example:
                // with a limit of 86,400,000 ms, a timestamp 90,000,000 ms before this moment
                // gives an age over the limit, so the file is STALE.
                long timeBeforeLoading = System.currentTimeMillis();
                playlistLoader.load(this, filenamePath);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // A timestamp in the future counts as expired
                    long playlistAgeMillseconds = timeBeforeLoading - playlistLoader.timestamp;
                    if (maxAgeMilliseconds > 0L) {
                        if ((playlistAgeMillseconds < 0L) ||
                                (playlistAgeMillseconds > maxAgeMilliseconds)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }   // end if file is there but has expired
                    }   // end if a maximum age was set

                    playlist = playlistLoader.readPlaylist(this);
                    // FRESH is written before the audio service is told, so anything it reads from
                    // the status already sees the load as done.
                    setStatus(PlaylistStatus.FRESH);
                    // Tell the audio service to get ready to use the playlist
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }   // end if loading wasn't cancelled

            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }   // end catch (IOException)
        }   // end if a loader was created

        return playlist;
    }   // end loadPlaylist()

    /**
     * Static, so the playlist outlives this service instance and is shared by every caller in the
     * process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }   // end setCurrentPlaylist()

    /**
     * A null playlist, or a null or empty path, skips saving and ends in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filenamePath) {
        if ((playlist != null) && (filenamePath != null) &&
                !"".equals(filenamePath)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load loader in the field. onDestroy() leaves it running because
            // the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filenamePath);
                // SAVED is committed before the broadcast, so a receiver that queries the status
                // sees the save as finished.
                setStatus(PlaylistStatus.SAVED);
                // Send the broadcast
                Intent broadcast = new Intent();
                broadcast.setAction(NOTIFY_PLAYLIST_SAVED);
                // Always include this category, the receiver will need it!
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filenamePath);
                broadcaster.sendBroadcast(broadcast);
                // Returning here keeps success from reaching the failure code below.
                return;
            } catch (IOException e) {
                // An IOException falls through to ERROR_SAVING and the error broadcast.
                e.printStackTrace();
            }   // end catch
        }   // end if there was something to save

        // ************************************************************
        //
        // Fall through on failure -- notify the listeners
        //
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenamePath, null);
    }   // end savePlaylist()

    // Upon success or failure,
    // set application state and broadcast an intent ...

    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError() reads it rather than the
        // preferences.
        this.status = status;
        // ... so that every component
        // will find the same status:
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously on this worker thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }   // end if we got an editor
        }   // end if we got the preferences
    }   // end setStatus()

    /**
     * <p>Broadcasts failure to the rest of the app.</p>
     * @param filenamePath the name or path of the playlist
     * @param playlistId the ID of the playlist
     */
    private void broadcastError(String filenamePath, String playlistId) {
        // Send the broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(NOTIFY_FAILED);
        // Always include this category, the receiver will need it!
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This uses the current field value, so callers must call setStatus() before calling this
        // method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if ((filenamePath != null))
            broadcast.putExtra(EXTRA_FILENAME, filenamePath);
        if ((playlistId != null))
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcast);
    }   // end broadcastError()

    /**
     * Like isLoading() and isSaving(), this reads the stored status and not the field, so it works
     * from any component, with or without a running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }   // end getCurrentPlaylist()

    /**
     * EXPANDING counts as loading here and also as saving in isSaving().
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }   // end isLoading()

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }   // end isSaving()

    /**
     * When no status has ever been stored, this returns UNKNOWN.
     */
    private static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY)))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }   // end getStatus()

    // **************************************************************
    //
    // Overrides (from superclass)
    //
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast in this class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }   // end onCreate()

    /**
     * Stopping the service marks a pending or running load as cancelled and cancels an expansion.
     * It does not change the stored status or send a broadcast.
     */
    @Override
    public void onDestroy() {
        // If still loading and not yet saving, mark the load as cancelled
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }   // end if playlistLoader is started but not finished

        // Cancel any expansion in progress
        if ((playlistExpander != null) && (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }   // end onDestroy()

    /**
     * Runs on the worker thread. A cancel request reaches this method only after the work before
     * it has finished, so the cancellation itself is handled in onStartCommand().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked, so every path through a load leaves a stored
                // status.
                setStatus(PlaylistStatus.LOADING);

                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms. Intents built with
                // createLoadIntent() always carry 0 instead.
                final String filenamePath = intent.getStringExtra(EXTRA_FILENAME);
                // Refresh at the default age (1 day) if a refresh age was not specified
                final long timeoutMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename fails at once with ERROR_LOADING.
                if ((filenamePath == null) || "".equals(filenamePath)) {
                    // ************************************************************
                    //
                    // Error: the loading service wasn't given enough info to do its task
                    //
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenamePath, null);
                    return;
                }   // end if there was an error

                // ************************************************************
                //
                // Load the playlist
                //
                Playlist playlist = loadPlaylist(filenamePath, timeoutMilliseconds);
                // Checked after loading returns, so a cancel that arrives during the load replaces
                // even a successfully loaded playlist.
                if (cancelled ||
                        ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                        ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filenamePath, null);
                    return;
                }

                // ************************************************************
                //
                // Broadcast the playlist ID and save it to the playlist mgr
                //
                if (playlist != null) {
                    // ************************************************************
                    //
                    // On success, we make a big broadcast containing
                    // BOTH "success" and the playlist ID
                    //
                    if (playlist != null) {
                        // Send the broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(NOTIFY_PLAYLIST_LOADED);
                        // Always include this category, the receiver will need it!
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver calling getCurrentPlaylist()
                        // gets this playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filenamePath);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcast);
                    }   // end if the load succeeded
                } else {
                    // ************************************************************
                    //
                    // On failure, we make a big broadcast containing
                    // BOTH the status and the filename
                    //
                    Intent broadcast = new Intent();
                    broadcast.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
                    // Always include this category, the receiver will need it!
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filenamePath);

                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the shared playlist, so later reassignments do not affect
                // this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra yields 0, which is not a valid resource ID, so
                    // getStringArray() throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenamePath = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, but then
                    // savePlaylist() ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filenamePath) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A cancel received before this point skips building the expanded playlist
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send the stale playlist ID with the failure
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the current playlist's id, title,
                            // description, date, author and image, and only the tracks come from
                            // the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.date = playlist.date;
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                expandedPlaylist = playlistExpander.addTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }   // end if we created a playlistExpander
                        }   // end if we got resources
                    }   // end if we were given a playlist

                    // True if the user cancelled
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // Cancellation takes precedence over a built playlist, which is then
                        // discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send the stale playlist ID with the failure
                        broadcastError(null, playlistId);
                        return;
                    }   // end if expansion was cancelled

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the audio service to get ready to use the playlist
                        AudioService.onPlaylistExpanded(playlist);
                        // ************************************************************
                        //
                        // On expansion success, we make a big broadcast containing the
                        // playlist ID (playlist ID of "loaded" playlist, not filename)
                        //
                        if (expandedPlaylist != null) {
                            // Send the broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction(NOTIFY_PLAYLIST_EXPANDED);
                            // Always include this category, the receiver will need it!
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist() gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }   // end if the expansion succeeded

                        if (saveAfterExpanding) {
                            // Saving starts only after the EXPANDED broadcast, so receivers get
                            // that broadcast first. The status then moves on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filenamePath);
                        }   // end if the user requested that the playlist be saved
                    } else if (!cancelled) {
                        // Expansion failed!
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Send the stale playlist ID with the failure
                        broadcastError(null, playlistId);
                    }   // end if expansion failed
                } else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }   // end if there is a current playlist

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. If none is set, the save fails with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand(Intent, int, int),
                // because an IntentService's onHandleIntent() cannot
                // be run until the intent being processed is finished.
            }   // end else if ACTION_EXPAND or ACTION_SAVE
        }   // end if there was an intent
    }   // end onHandleIntent()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start ID stops the service even if other intents are still
            // waiting.
            stopSelf();
        }   // end if we were told to cancel

        // The cancel intent is still handed to the superclass, so it is also queued and later does
        // nothing in onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }   // end onStartCommand()
}   // end Radio230803_PlaylistManager class
