/*
 * Runs playlist work on one background worker: LOAD reads a playlist file and checks its age,
 * EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a status both in a field and in private
 * shared preferences, so static helpers such as isLoading can query it from any context without a
 * service instance. Results reach listeners as local broadcasts. Successful loads and expansions
 * replace the static current playlist that later EXPAND and SAVE requests read. A CANCEL intent is
 * caught in onStartCommand on the main thread and marks the volatile flag, loader and expander
 * that the worker checks after loading or expanding.
 */
package com.beltetra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.beltetra.Playlist.PlaylistExpander;
import com.beltetra.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio230800_PlaylistManager extends IntentService {
    /**
     * Action names are built from this prefix, and onHandleIntent compares against the same
     * spelled-out strings, so both must change together.
     */
    private static final String PREFIX = "com.beltetra.Radio230800.PlaylistManager.";

    /**
     * Extra keys use a shorter prefix than PREFIX; onHandleIntent, the broadcasts and savePlaylist
     * repeat these literal strings.
     */
    static final String INTENT_EXTRA_FILENAME = "com.beltetra.PlaylistManager.extra.FILENAME";
    static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_ACTION_LOAD = PREFIX + "action.LOAD";
   
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing resets it, so intents still queued in this instance end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    /**
     * Static so it outlives a single service instance; only successful LOAD and EXPAND requests
     * and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the value last written to preferences; broadcasts read this field, so setStatus must
     * run before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio230800_PlaylistManager()
    {
        // The name is given to IntentService for its worker thread.
        super("Radio230800_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Radio230800_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        // A max age of 0 turns the staleness check in loadPlaylist off, so this load accepts a
        // file of any age.
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale or fails to read. After a cancelled
     * load no status is set, so it stays LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        this.loader = new PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from when loading began rather than
                // when it ended.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
                {
                    playlist = null;
                    if (this.loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long age = now - this.loader.timestamp;
                    // The check applies only for a positive limit. With the default of 86400000 ms
                    // (one day) and a timestamp 90000000 ms old, age exceeds the limit and the
                    // result is STALE; a timestamp in the future gives a negative age and is also
                    // STALE.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // The playlist is read only after the age check passes, so stale files are
                        // never parsed; the audio service is told before onHandleIntent sets
                        // currentPlaylist.
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }
    
    public static String getPrefix()
    {
        return PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null or empty name, or no playlist, fails without touching the loader and broadcasts
        // ERROR carrying ERROR_SAVING.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigning the loader here lets onDestroy see it; while status is SAVING, onDestroy
        // leaves it running.
        this.loader = new PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try
        {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            // Success is announced with the file name so listeners can tell which save finished.
            Intent intent = new Intent();
            intent.setAction("com.beltetra.Radio230800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        // Preferences hold the status across instances and processes; getStatus reads the same
        // file and key.
        SharedPreferences preferences = getSharedPreferences("com.beltetra.Radio230800.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a reader triggered by the broadcast that follows
                // already sees the new status.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.Radio230800.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status comes from the field, so callers set the failure status before calling this.
        intent.putExtra("com.beltetra.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.beltetra.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        boolean expanding = false;
        // True only while an EXPAND request is in progress, as recorded by the last status write.
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as loading as well, so this is true during either request.
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        // Returns true for SAVING and also for EXPANDING.
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Falls back to UNKNOWN when no status has been written yet.
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.beltetra.Radio230800.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", storedStatus.name()));
        }
        return storedStatus;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, since every broadcast in this service goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, so the file is not
        // written out incomplete.
        boolean saving = this.status == PlaylistStatus.SAVING;
        // The loader is cancelled by writing its state directly; the expander is cancelled
        // whatever the status.
        if ((! saving) && (this.loader != null) &&
            (this.loader.isRunning() || this.loader.isPending()))
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) &&
            (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }
       
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.beltetra.Radio230800.PlaylistManager.action.LOAD".equals(action)) {
                // Written first so isLoading reports true while the worker reads the file.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.beltetra.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit, while createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancelled loader leaves status at LOADING inside loadPlaylist; this branch
                    // replaces it with CANCELLED_LOADING and sends ERROR.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null){
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.beltetra.Radio230800.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.beltetra.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Carries the status set by loadPlaylist (STALE, NOT_FOUND or
                        // ERROR_LOADING) so receivers can tell why nothing loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.beltetra.Radio230800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.beltetra.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } 
            } else if ("com.beltetra.Radio230800.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist; without one it fails
                // with ERROR_EXPANDING and no id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String expandedPlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // read from the app's own resources.
                    int filesResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.beltetra.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty name; a null name passes this test but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] loadedFiles = resources.getStringArray(filesResId);
                                String[] loadedTitles = resources.getStringArray(titlesResId);
                                String[] loadedDescriptions = resources.getStringArray(descriptionsResId);
                                String[] loadedTrackTypes = resources.getStringArray(trackTypesResId);
                                
                                // Folder, author, description and image are copied from the source
                                // before addTracks and build, so the expanded playlist keeps them.
                                this.expander.path = sourcePlaylist.folder;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.description = sourcePlaylist.description;
                                this.expander.image = sourcePlaylist.image;
                                expandedPlaylist = this.expander.addTracks(loadedFiles, loadedTitles, loadedDescriptions, loadedTrackTypes).build();
                            }
                        }
                    }
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.beltetra.Radio230800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist becomes current before the broadcast goes out,
                            // so a receiver calling getCurrentPlaylist gets it.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.beltetra.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.beltetra.Radio230800.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist writes SAVING again or ERROR_SAVING, so this early write matters
                // only to readers polling in between.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.beltetra.PlaylistManager.extra.FILENAME"));
            } else {
                if ("com.beltetra.Radio230800.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancelling is handled in onStartCommand.
                }
            } 
        } 
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent.
        if ((intent != null) && ("com.beltetra.Radio230800.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued, and onHandleIntent then
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);  
    }
}
