/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each status change is also written by name to
 * private shared preferences, so the static helpers can query progress from any context. LOAD
 * reads a file through a loader, checks its age and makes it the static current playlist. EXPAND
 * builds a larger playlist from string-array resources on top of the current one, and SAVE writes
 * the current playlist. CANCEL is handled in onStartCommand on the main thread, so it can stop the
 * loader or expander while the worker thread is still using them.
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

public class Radio230806_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix, and getActionPrefix hands it
     * to receivers so they can match them.
     */
    private static final String ACTION_BASE = "com.beltetra.Radio230806.PlaylistManager.";

    /**
     * This is the last status this instance set, and it is used for the STATUS extra of error and
     * not-loaded broadcasts. Static queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is static, so it is shared across service instances. A successful LOAD or EXPAND,
     * or setCurrentPlaylist, replaces it, and SAVE and EXPAND read from it.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a CANCEL intent. Nothing in this class clears it, so it stays true
     * for the rest of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Radio230806_PlaylistManager() {
        super("Radio230806_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the freshness check, because loadPlaylist only enforces a
     * positive age. Without this extra, onHandleIntent would default to 86400000 ms, which is one
     * day.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        Intent intent = new Intent(ACTION_BASE + "action.LOAD", null, c, Radio230806_PlaylistManager.class);
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, failed or cancelled, and records the
     * reason in the status, except that a plain cancel leaves it at LOADING. The loader is stored
     * in the field so CANCEL or onDestroy can stop it. For example, with a maximum age of 86400000
     * and a file saved 90000000 ms before the load started, the age exceeds the maximum and the
     * result is STALE and null.
     */
    private Playlist loadPlaylist(final String file, final long freshnessMilis) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        try {
            if (loader != null) {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, file);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    boolean fresh = true;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if (freshnessMilis > 0L && (age < 0L || age > freshnessMilis)) {
                        setStatus(PlaylistStatus.STALE);
                        fresh = false;
                        playlist = null;
                    }

                    if (fresh) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent makes it the
                        // current one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast whose
     * file name may be absent. Otherwise a loader wrapping the playlist writes it, and
     * PLAYLIST_SAVED carries the file name.
     */
    private void savePlaylist(final Playlist p, final String file) {
        if ((p == null) || (file == null) || ("".equals(file))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the shared field, and onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(p);

            if (loader != null) {
                try {
                    loader.save(this, file);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", file);
                    broadcaster.sendBroadcast(broadcast);
                }
                catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file, null);
                }
            }
        }
    }

    /**
     * Uses commit rather than apply, so the value is stored before this returns and a static query
     * made right afterwards sees it. The blocking write runs on whichever thread calls this, which
     * here is the worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.beltetra.Radio230806.PlaylistManager",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if ((prefs != null) && (editor = prefs.edit()) != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * The STATUS extra takes the field's current value, so setStatus must be called first. The
     * file name and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BASE + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.beltetra.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", filename);
        }

        if (id != null) {
            broadcast.putExtra("com.beltetra.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Both queries count EXPANDING as busy. They read the persisted status, so they reflect the
     * last value any instance wrote, even after the service has stopped.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.beltetra.Radio230806.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sends through this, and it is created here before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled here only when a save is not in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_BASE + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String file = intent.getStringExtra("com.beltetra.PlaylistManager.extra.FILENAME");
                // Falls back to a maximum age of one day when the extra is absent.
                long freshness = intent.getLongExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((file == null) || ("".equals(file))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
                else {
                    Playlist newListing = loadPlaylist(file, freshness);
                    // Cancellation is checked only after the load returns. If the flag, the loader
                    // or the expander shows a cancel, the result becomes CANCELLED_LOADING even if
                    // a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                    else if (newListing != null) {
                        if (newListing != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is set before sending, so receivers that call
                            // getCurrentPlaylist see the new list.
                            currentPlaylist = newListing;
                            broadcast.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", file);
                            broadcast.putExtra("com.beltetra.PlaylistManager.extra.PLAYLIST_ID",
                                    newListing.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Here STATUS carries whatever loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.beltetra.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", file);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    expandedPlaylist = null;
                    String id = oldPlaylist.id;

                    // A missing extra leaves 0, which names no resource, so getStringArray will
                    // throw Resources.NotFoundException.
                    int fileResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra(
                            "com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    String file = intent.getStringExtra("com.beltetra.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test. In that case savePlaylist
                    // later reports ERROR_SAVING.
                    boolean save = (!"".equals(file) && intent.getBooleanExtra(
                            "com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander copies the id, title and metadata from the current
                            // playlist. It is stored in the field so CANCEL can reach it while
                            // addTracks runs.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descriptions = res.getStringArray(descriptionResId);
                                String[] types = res.getStringArray(typeResId);

                                expander.description = oldPlaylist.description;
                                expander.image = oldPlaylist.image;
                                expander.author = oldPlaylist.author;
                                expander.date = oldPlaylist.date;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the previous playlist, before the current one is
                        // replaced.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast, as in LOAD.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.beltetra.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, file);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // There was no current playlist, so the error broadcast carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((ACTION_BASE + "action.SAVE").equals(action)) {
                // A null current playlist or file name makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.beltetra.PlaylistManager.extra.FILENAME"));
            }
            else if ((ACTION_BASE + "action.CANCEL").equals(action)) {
                // Do nothing, leftover intent from queuing up cancellation
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * may still be inside onHandleIntent. The intent is still passed on to super, so it is queued
     * and later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_BASE + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
