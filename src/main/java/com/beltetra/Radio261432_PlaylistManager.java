/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from each incoming Intent's action. Each job records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static status queries
 * can read it without a service instance. Each job reports its result through local broadcasts. A
 * successful load sets the static current playlist, which EXPAND uses as its prototype and SAVE
 * writes out, so a load has to come first. Cancel requests skip the queue in onStartCommand and
 * flag the running loader or expander.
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
 * A service that loads, expands and saves playlists.
 * The outcome of each operation is stored as a status in the shared preferences and
 * reported through local broadcasts.
 */
public class Radio261432_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by callers on other threads; LOAD and EXPAND
	 * replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created in onCreate, so it is set before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio261432_PlaylistManager() {
        super("Radio261432_PlaylistManager");
    }
    
    /**
     * The string to be passed to methods from the Intent class, as the base-action for methods
     * like Intent.setAction(String), Intent.getAction(), Intent.hasAction(String), etc.
     * @return The prefix to be added to a descriptive string that represents an Intent-action
     * relevant to this class.
     */
    public static String getActionPrefix() {
    	// Yields "com.beltetra.Radio261432.PlaylistManager."; actions and broadcasts append a
    	// suffix such as "action.LOAD", and the preferences file name is this string without its
    	// trailing dot.
    	return "com.beltetra.Radio261432.PlaylistManager" + '.';
    }
    
    /**
     * Creates an Intent to load a playlist from a specific file.
     * @param context The context to be given to the Intent's constructor.
     * @param filename The name of the file from which to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", null, context, Radio261432_PlaylistManager.class
		);
		intent.putExtra("com.beltetra." + "PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, which loadPlaylist applies only when the
		// value is above 0. Because the extra is always present, the 24-hour default in
		// onHandleIntent is not used for intents built here.
		final long maxAge = 0;
		intent.putExtra("com.beltetra." + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
    }
    
    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the data passed
     * the age check; otherwise it returns null, and every outcome except a cancelled load that did
     * not fail leaves its reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	// Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
    	// cancelled from the main thread.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	PlaylistStatus newStatus = null;
	    	try {
	        	// Taken before load runs, so the age is measured from the moment the request
	        	// started.
	        	long timestamp = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
		        	// Example: with a max age of 86,400,000 ms and a loader timestamp 25 hours
		        	// earlier, age is 90,000,000 ms, over the limit, so the result is STALE and
		        	// nothing is read; a negative age, meaning a timestamp after the request
		        	// began, is also STALE.
		        	long age = timestamp - loader.timestamp;
		        	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		        		newStatus = PlaylistStatus.STALE;
		        	} else {
		            	playlist = loader.readPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// Called before onHandleIntent sets the current playlist and sends the
		            	// loaded broadcast.
		            	AudioService.onPlaylistLoaded(playlist);
		        	}
	    		} else if (loader.hasFailed()) {
	    			newStatus = PlaylistStatus.ERROR_LOADING;
	    		}
	    	} catch (FileNotFoundException e) {
	    		newStatus = PlaylistStatus.NOT_FOUND;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		newStatus = PlaylistStatus.ERROR_LOADING;
	    	} 
	    	// Stays null on success, where FRESH was already set, and on a cancelled load that did
	    	// not fail, where the status is left as it was.
	    	if (newStatus != null) {
	    		setStatus(newStatus);
	    	}
    	}
    	return playlist;
    }

	/**
	 * Sets the static "currently-loaded-playlist" reference of this class to the specified playlist.
	 * @param playlist the new current playlist (might be null).
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * Writes the playlist through a loader that wraps it. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, filename);
				setStatus(status = PlaylistStatus.SAVED);
            	Intent broadcast = new Intent();
            	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra("com.beltetra." + "PlaylistManager.extra.FILENAME", filename);
            	broadcastManager.sendBroadcast(broadcast);
            	// Returning here keeps a successful save away from the error path below.
            	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Updates both the field and the "STATUS" preference; commit writes synchronously, so the
     * stored value is in place before the caller sends its next broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
    	// The file name is the action prefix minus its trailing dot, and getStatus has to open the
    	// same name to read the value back.
    	SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	        	editor.putString("STATUS", newStatus.name());
	        	editor.commit();
        	}
    	}
    }

	/**
	 * Sends broadcast.ERROR with the current status name, which callers set just before calling
	 * this, so receivers learn which step failed; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.beltetra." + "PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.beltetra." + "PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.beltetra." + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reads the persisted status, so any component can ask this without holding the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** 
	 * Returns the last known state of the PlaylistManager.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				Radio261432_PlaylistManager.getActionPrefix().substring(0, Radio261432_PlaylistManager.getActionPrefix().length() - 1), 
				Context.MODE_PRIVATE
		);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * EXPANDING counts as loading as well as LOADING itself.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return 
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return 
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	// LOADING is recorded first so that isLoading reports true for the whole load.
            	setStatus(status = PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.beltetra." + "PlaylistManager.extra.FILENAME");
            	// The default of 1000*60*60*24 = 86,400,000 ms applies only when the extra is
            	// absent; createLoadIntent always sends 0.
            	final long maxAge = intent.getLongExtra("com.beltetra." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 24 hours
            	// Example: a load intent without a filename fails here with ERROR_LOADING before
            	// any loader is created.
            	if (filename == null || "".equals(filename)) {
            		setStatus(status = PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAge);
            	// Cancellation is checked after the load because a CANCEL intent sets the flag and
            	// the loader state from the main thread while loadPlaylist is still running.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(status = PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else {
                	if (playlist != null) {
                		if (playlist != null) {
	    	            	// Set up the broadcast Intent.
	    	            	Intent broadcast = new Intent();
	    	            	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	    	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	            	// Set before sending, so receivers that call getCurrentPlaylist get
	    	            	// the new playlist.
	    	            	setCurrentPlaylist(playlist);
	    	            	broadcast.putExtra("com.beltetra." + "PlaylistManager.extra.FILENAME", filename);
	    	            	broadcast.putExtra("com.beltetra." + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    	            	broadcastManager.sendBroadcast(broadcast);
                		}
                    } else {
                    	// Set up the broadcast Intent.
                    	Intent broadcast = new Intent();
                    	// Reached when loadPlaylist returned null without a cancel; the status
                    	// extra tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
                    	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcast.putExtra("com.beltetra." + "PlaylistManager.extra.STATUS", status.name());
                    	broadcast.putExtra("com.beltetra." + "PlaylistManager.extra.FILENAME", filename);
                    	broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(status = PlaylistStatus.EXPANDING);
            	// EXPAND builds on the playlist left by an earlier load, and without one it fails
            	// at once with ERROR_EXPANDING.
            	final Playlist prototypePlaylist = currentPlaylist;
            	if (prototypePlaylist == null) {
            		setStatus(status = PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String playlistId = prototypePlaylist.id;
            	Playlist expandedPlaylist = null;
            	// Each extra names a string-array resource; the four arrays are passed together to
            	// addTracks.
            	int filesResId = intent.getIntExtra("com.beltetra." + "PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("com.beltetra." + "PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra("com.beltetra." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra("com.beltetra." + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String filename = intent.getStringExtra("com.beltetra." + "PlaylistManager.extra.FILENAME");
            	// Saving needs the flag and a filename other than the empty string. A missing
            	// filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.beltetra." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            	if (cancelled) {
            		setStatus(status = PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, prototypePlaylist.id);
            	} else if (prototypePlaylist != null) {
                	final Resources res = getResources();
                	if (res != null) {
                    	// The expander gets the prototype's id and title here, and its
                    	// description, author, image and date below, before the tracks are added
                    	// and build runs.
                    	expander = new Playlist.PlaylistExpander(prototypePlaylist.id, prototypePlaylist.title);
                    	if (expander != null) {
                        	final String[] files = res.getStringArray(filesResId);
                        	final String[] titles = res.getStringArray(titlesResId);
                        	final String[] descriptions = res.getStringArray(descriptionsResId);
                        	final String[] trackTypes = res.getStringArray(trackTypesResId);
                        	expander.description = prototypePlaylist.description;
                        	expander.author = prototypePlaylist.author;
                        	expander.image = prototypePlaylist.image;
                        	expander.date = prototypePlaylist.date;
                        	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    	}
                	}
            	}
            	// A cancel that reached the expander takes precedence over any playlist it built.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(status = PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else if (expandedPlaylist != null) {
            		setStatus(status = PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(prototypePlaylist);
	            	if (expandedPlaylist != null) {
	                	// Set up the broadcast Intent.
	                	Intent broadcast = new Intent();
	                	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Replaces the prototype as the current playlist before the broadcast, so
	                	// later SAVE or EXPAND intents work on the expanded one.
	                	currentPlaylist = expandedPlaylist;
	                	broadcast.putExtra("com.beltetra." + "PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                	broadcastManager.sendBroadcast(broadcast);
	            	}
	            	// The save runs after the EXPANDED broadcast, so receivers get
	            	// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
	            	if (saveAfterExpanding) {
	            		savePlaylist(expandedPlaylist, filename);
	            	}
            	} else if (!cancelled) {
            		setStatus(status = PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	setStatus(status = PlaylistStatus.SAVING);
            	// Saves whichever playlist is current; with none, savePlaylist reports
            	// ERROR_SAVING and broadcasts an error.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.beltetra." + "PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Asks the system to stop the service; its onDestroy then cancels any loader or
    			// expander that is still running or pending.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    };
}
