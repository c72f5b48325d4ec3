/*
 * Shows a radio playlist screen that drives a bound AudioService and keeps its list, play
 * controls, time display and title in step with that service. onCreate either builds the playlist
 * from resource arrays or asks Radio230806_PlaylistManager to load or expand it, and the answer
 * comes back as a local broadcast. onStart binds the service and registers three local receivers,
 * and onStop undoes both. When the service connects, its playlist and the local one are reconciled
 * and any pending auto-play is started, and from then on the service's broadcasts refresh the UI.
 * The playlist, the service reference and the pending-permission fields are shared by the
 * receivers, the dialogs and the menu handlers.
 */
package com.beltetra;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both listeners of PlaylistAdapter.
 * refreshList passes this activity to the adapter constructor in those roles, so row clicks and
 * row context menus come back to onPlaylistItemClick and onCreatePlaylistItemContextMenu.
 */
public class Radio230806 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
    /* variables */

    private static AndromoActivity.AndromoActivityHelper parentHelper = new AndromoActivity.AndromoActivityHelper();

    // audio item list
    private Playlist playlist;
    /**
     * Set in onCreate from the layout. Several handlers call recyclerView.getAdapter() directly,
     * so they need onCreate to have run first; its adapter is created lazily in refreshList.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by refreshList to scroll back to the position saved under "listIndex" and by
     * savePlaylistPosition to read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is created and registered in onStart, then unregistered and set back to
     * null in onStop. A null value therefore means "not registered", and that is why onStart
     * registers each receiver only once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager service; see
     * PlaylistManagerReceiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate. Every registration in onStart and every unregistration in onStop
     * goes through this same instance, which keeps the broadcasts inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // permissions
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this remembers which menu action (1 ringtone, 2
     * notification, 3 alarm) and which playlist index wait on a permission dialog or on the system
     * settings screen; -1 in either field means nothing is pending. Every dialog outcome and
     * onRequestPermissionsResult reset both to -1.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. It decides
     * whether the playlist is loaded through the manager service or built locally, whether onStop
     * saves it, and whether onRestart refreshes the ad; it is carried across recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True when refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the request once the item is found, and the flag is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressVisible;
    /**
     * Keeps or removes the refresh item when the options menu is built; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is
     * consumed (set false) by whichever of onServiceConnected or refreshList first runs with both
     * a playlist and a connected service.
     */
    private boolean autoPlayPending;

    /**
     * The options-menu refresh item, or null when the menu has not been built yet or the item was
     * removed; startRefreshProgress and stopRefreshProgress check it before swapping its action
     * view.
     */
    private MenuItem refreshMenuItem;

    // Audio Service
    private AudioService audioService;
    /**
     * Set by the connection callbacks. It is read together with serviceStarted so that onStart
     * binds only once and onStop unbinds whenever a bind was requested.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before any connection callback arrives, so onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean serviceStarted = false;

    // Audio Cache Service
    private AudioCacheService audioCacheService;
    /**
     * Mirrors the state of the cache service connection: true after onServiceConnected and false
     * after onServiceDisconnected of cacheConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheManager cacheListener;
    /**
     * The running cache reconciliation task, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of the track info dialog (id 2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so it is only valid after onCreateDialog has
     * built that dialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings hold the text of the track info dialog. showTrackInfo or the metadata
     * listener fills them, onPrepareDialog displays them, and they are saved and restored with the
     * instance state so the dialog survives recreation. A null or empty value hides that section
     * of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the stream statistics block, five lines joined by the line separator, or an empty
     * string for files.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Broadcast
     * handling compares it with the no_track string, and it is saved under "StatusText".
     */
    private String statusText;
    /**
     * The URI of the last stream whose info lookup returned StreamInfo.empty(); isNewBadHtml
     * compares against it so that the lookup is not repeated. It is volatile, so a write is seen
     * by every thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * starts the fetch when it is non-null. It is saved as a parcelable, so a recreated activity
     * repeats the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical scroll offset of the track info description; it is reset to 0 for each new dialog
     * and restored after recreation by a posted scrollTo.
     */
    int scrollY;
    /**
     * True while the track info dialog should be shown. The dialog buttons and cancel clear it,
     * and onPrepareDialog fills the dialog only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * The fetch task in flight; cancelling the progress dialog or onDestroy cancels it with
     * interruption and clears it.
     */
    MetadataTask currentTask;

    // playlist
    private boolean ringtoneAllowed = false;
    /**
     * With ringtoneAllowed and alarmSoundAllowed this gates both the context menu entries and
     * their handlers; all three are false here, so those entries are never added.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Gates the "share" context menu entry and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Keeps the share item in the options menu and forces it onto the toolbar; when false the item
     * is removed.
     */
    private boolean shareVisible = true;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh creation; -1 means
     * none. It takes priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Filled from AppUtils.getAccentColor on first creation and passed to AppUtils.getAppName when
     * share text falls back to the app name.
     */
    int listeningToColorIndex = -1;

    // stuff
    private Toast toast = null;
    /**
     * ARGB with alpha 0xdf, so near-opaque white until applyToolbarColors replaces it with a theme
     * or accent color.
     */
    private int currentColor = 0xdfffffff; // color of play/pause etc. buttons
    /**
     * Primary swatch color set by onToolbarSwatchReady and used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Derived in applyToolbarColors from the theme's icon tint for currentColor.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    // Time display
    private boolean blinkState = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so that results from
     * background fetches can be posted here before they touch dialogs or views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * These views are found lazily on first use. onStop nulls trackTitleView and seekBar, and
     * playTrackAt nulls trackTitleView, so the next lookup fetches them again and
     * updateNowPlayingUi rewrites the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Not looked up in onCreate; resetProgress finds it on a Stopped state. While it is null, the
     * position paths update only the time text.
     */
    private SeekBar seekBar;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;


    /* inner classes */

    // Receiver for AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Any broadcast only re-reads the cache setting; isCacheEnabled here always returns false.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    // Receiver for AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isCurrentPlaylistPlaying only checks that the service holds this activity's
            // playlist, so broadcasts for another playlist are dropped whatever the play state is.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.beltetra.broadcast.STATE_CHANGED".equals(action))   // state changed
            {
                // get player state
                String stateName = intent.getStringExtra("com.beltetra.extra.STATE");
                intent.getIntExtra("com.beltetra.extra.PLAYER_TYPE", 0);

                // update UI based on new state
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing: shows the service's now-playing text, shows the pause button,
                    // stops any blink and puts the position at zero. The time text is reset even
                    // when the seek bar is missing.
                    case Preparing:

                        // show loading text
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // highlight correct play/pause button
                        updatePlayPauseButtons(true);

                        // stop blink timer
                        stopBlinking();

                        // set progress to zero
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;

                    // Stopped: resets the seek bar and time, shows the play button and stops
                    // blinking. The title is then cleared unless the status text is null or
                    // already the no_track string, in which case it is kept.
                    case Stopped:

                        // reset progress bar and time
                        resetProgress();

                        // highlight correct play/pause button
                        updatePlayPauseButtons(false);

                        // stop blink timer
                        stopBlinking();

                        // set status text
                        if (statusText != null && statusText.equals(getString(com.beltetra.R.string.no_track)) == false) // map "stopped" to "ready"
                            setTrackTitle("");

                        break;

                    // Playing: updateNowPlayingUi sets the time and, while playing, schedules
                    // timeUpdater to keep it moving once a second.
                    case Playing:

                        isSeekable();
                        hasTimeDisplay();

                        // update time
                        updateNowPlayingUi();

                        // highlight correct play/pause button
                        updatePlayPauseButtons(true);

                        // stop blink timer
                        stopBlinking();

                        break;

                    // Paused: the play button comes back and the time text starts blinking until
                    // another state calls stopBlinking.
                    case Paused:

                        // highlight correct play/pause button
                        updatePlayPauseButtons(false);

                        // start blink timer
                        startBlinking();

                        break;

                    default:
                        break;
                }

                // redraw list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state broadcast, the default case included, redraws the list so that rows
                // can reflect the new playback state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.beltetra.broadcast.POSITION_CHANGED".equals(action))   // playing progress changed
            {
                // change progress bar & time text to new position
                if (seekBar != null)
                {
                    // Position is in the units that formatTime accepts; a missing extra counts as
                    // 0 and shows that time.
                    int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else
                {
                    // With no seek bar, only the time text follows the broadcast position.
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }

            }
            else if ("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))   // now playing text
            {
                showsNowPlayingText();

                // get status text
                String status = intent.getStringExtra("com.beltetra.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is shown as the no_track string. Non-empty text is blanked
                // while the service is Stopped and the current status is anything other than
                // no_track, so a late text update does not bring back a title after stop.
                if (status != null && status.length() != 0)
                {
                    // prevent status text from changing after we've stopped playback
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(com.beltetra.R.string.no_track)) == false) // map "stopped" to "ready"
                        status = "";
                }
                else
                {
                    status = getString(com.beltetra.R.string.no_track);
                }

                setTrackTitle(status);

            }
            else if ("com.beltetra.broadcast.TRACK_CHANGED".equals(action))   // track changed
            {
            }
            else if ("com.beltetra.broadcast.ERROR".equals(action))   // error
            {
                // A missing error message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // asynchronous task to synchronize cache with playlist
    final class CacheSyncTask extends AsyncTask
    {
        // instance variables
        Radio230806 activity;

        /**
         * Runs on a background thread and walks the playlist, reconciling each cache record with
         * the files on disk and with the player state, then returns whether any record changed.
         * The activity field must point at this activity before execute; every step reads through
         * it. Cancellation is checked before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever any cache record is rewritten, so onPostExecute redraws the
            // list only when something changed.
            boolean modified = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both preferences are read once per run, so a change during the loop applies from
                // the next run.
                boolean isCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When this playlist is not the one in the service, the player item is
                    // AudioItem.empty(), and items are compared against that empty item instead of
                    // null.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int index;

                    // The loop also ends as soon as the task is cancelled, for example by onStop,
                    // so a partial pass can return.
                    for (index = 0; index < count && isCancelled() == false; index++)
                    {
                        // get audio item
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;

                        // get item URL
                        String itemUrl = audioItem.uri;
                        // Marks the row that is currently loaded in the player; the state fixes
                        // below depend on it.
                        boolean isPlayerItem = audioItem.isSameAs(playerItem);

                        if (activity.audioCacheService.hasItem(itemUrl))
                        {
                            // get cache item
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                            // A record marked complete is downgraded when caching is off or its
                            // file name is empty or missing on disk. For example, with caching
                            // enabled and name "a.mp3" but no such file, setComplete(url, false)
                            // runs and modified becomes true.
                            if (cacheItem.complete) // item should be cached
                            {
                                if (isCached == false || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() == false) // item is missing from cache
                                {
                                    activity.audioCacheService.setComplete(itemUrl, false);

                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) // item should not be cached
                            {
                                // A DOWNLOADED record that is not marked complete is promoted to
                                // complete when its file is present and caching is on; otherwise
                                // it drops to NONE. Either way the record changed.
                                if (isCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) // item is still in cache
                                {
                                    activity.audioCacheService.setComplete(itemUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }

                            // check cache state
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // In auto-download mode, queued items start downloading here, but only
                            // downloadable non-live items.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) // in auto download mode and item is queued
                            {
                                if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) // item is playing or streaming
                            {
                                // A record still marked PLAYING or STREAMING whose item is no
                                // longer the player item, or belongs to another playlist, is set
                                // to STOPPED.
                                if (isCurrentPlaylist == false || isPlayerItem == false) // not playing or no longer playing
                                {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);

                                    modified = true;
                                }
                            }
                        }

                        // The player item's state comes from the service: STREAMING or PLAYING
                        // while playing and PAUSED while paused. This write does not depend on the
                        // cache service already knowing the URL.
                        if (isCurrentPlaylist && isPlayerItem) // item is playing in this playlist
                        {
                            // make sure state is correct
                            if (activity.audioService.isPlaying())
                            {
                                CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setStatus(itemUrl, state);

                                modified = true;
                            }
                            else if (activity.audioService.isPaused()) // paused
                            {
                                activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);

                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service no item can be playing, so only the file and
                    // complete checks run, with the same rules as above.
                    int count = activity.playlist.size();
                    int index;

                    for (index = 0; index < count && isCancelled() == false; index++)
                    {
                        // get audio item
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;

                        // get item URL
                        String itemUrl = audioItem.uri;

                        if (activity.audioCacheService.hasItem(itemUrl))
                        {
                            // get cache item
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                            if (cacheItem.complete) // item should be cached
                            {
                                if (isCached == false || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() == false) // item is missing from cache
                                {
                                    activity.audioCacheService.setComplete(itemUrl, false);

                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) // item should not be cached
                            {
                                if (isCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) // item is still in cache
                                {
                                    activity.audioCacheService.setComplete(itemUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) // playlist but no audio cache service
            {
            }

            // Boxed so that onPostExecute can cast the Object result back to Boolean.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;

            // A cancelled run or a run without changes leaves the list untouched, and a missing
            // recycler view is skipped.
            if (isCancelled() == false && modified && activity.recyclerView != null)
            {
                // redraw list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get action
            String action = intent.getAction();

            if ("com.beltetra.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.beltetra.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles answers from the playlist manager service to the LOAD, EXPAND and SAVE requests sent
     * by onCreate, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get action
            String action = intent.getAction();

            // LOADED: a stored playlist was read. It replaces the local one, is handed to the
            // service, shown, saved again, and the now-playing UI is refreshed.
            if ("com.beltetra.Radio230806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist; a service with no playlist counts as current.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // default repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Both modes are read before the replacement because getPlaylistMode reads the
                // current playlist first; the loaded playlist then takes over the previous shuffle
                // mode, and repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // get new playlist
                Playlist newPlaylist = Radio230806_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything unchanged.
                if (newPlaylist != null)
                {
                    // set new playlist
                    playlist = newPlaylist;

                    // set modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist field already holds the new playlist here, so the match check
                    // inside syncServicePlaylist compares the service playlist with it.
                    syncServicePlaylist(playlist);

                    // refresh playlist display
                    refreshList();

                    // save this playlist
                    savePlaylist();

                    // update audio service
                    if (isCurrentPlaylist)
                    {
                        // Assigned again only when the service was on the old playlist or had
                        // none; playerType 3 is the value every call in this activity uses.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekable();
                    hasTimeDisplay();

                    // now playing info may have changed
                    updateNowPlayingUi();

                    // pulse time display if needed
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Restarts the pulsing time display when the service is paused on this
                        // playlist, because a new load replaces the UI state.
                        startBlinking();
                    }

                    isCacheEnabled();
                }

            }
            else if ("com.beltetra.Radio230806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // NOT_LOADED means no saved playlist of acceptable age, so the playlist is rebuilt
                // by expansion, and the reply arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            }
            else if ("com.beltetra.Radio230806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // EXPANDED follows the same replacement steps as LOADED but does not save here,
                // since expandPlaylist asked the manager to save after expanding, and it does not
                // refresh the now-playing UI.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // default repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // get new playlist
                Playlist newPlaylist = Radio230806_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // set new playlist
                    playlist = newPlaylist;

                    // set modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh playlist display
                    refreshList();

                    // update audio service
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // Runs even when the manager returned no playlist, so the spinner always stops
                // after an expand reply.
                stopRefreshProgress();

            }
            else if ("com.beltetra.Radio230806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.beltetra.Radio230806.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status;

                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
                // one of its constants; a missing extra skips the switch.
                String statusString = intent.getStringExtra("com.beltetra.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only a failed expansion ends the refresh spinner; load and save errors
                        // leave the UI unchanged.
                        case ERROR_EXPANDING:

                            stopRefreshProgress();

                            break;

                        default:
                            break;
                    }
                }

            }
        }
    }

    // connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Adopts the service, then reconciles playlists: if the service already holds this
        // playlist, its instance replaces the local one so that both share one object; if the
        // service is empty, it receives the local playlist. Any pending auto-play runs last,
        // because it needs both the service and the playlist.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // get service reference
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            hasTimeDisplay();
            updateNowPlayingUi();

            // pulse time display if needed
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // use playlist owned by service
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist for a different station is left playing; only an
                // identical playlist is adopted, and an empty or missing one is replaced with
                // ours.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        // same playlist, set audio service playlist
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        // update playlist adapter
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // empty audio service, set to our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // An explicit launch track wins over autoPlayPending; both are cleared so that a
                // later reconnect does not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;

                    autoPlayPending = false;
                    return;
                }

                // Playback already running, or paused on this same playlist, is not interrupted.
                if (autoPlayPending)
                {
                    // && binds tighter than ||, so this plays track 0 when the service is stopped,
                    // or when it is paused on a different playlist. Playing on any playlist, or
                    // paused on this one, leaves it alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Cache service connected: it is pointed at the shared cache file before the per-activity
        // state load is requested, so the load reads into the right cache.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // get service reference
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();

            cacheServiceBound = true;

            // make sure current file is set
            audioCacheService.switchCache("audio_cache.dat");

            // load playlist state
            audioCacheService.requestLoad("Radio230806_cache.dat");

            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // The listener is dropped together with the connection.
            cacheServiceBound = false;
            cacheListener = null;
            isCacheEnabled();
        }
    };

    // toggles the time display while paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time view between visible and invisible; stopBlinking leaves it
            // visible.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // updates the seek bar and time display once a second while playing
    private Runnable timeUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself every 1000 ms only while the service reports playing, so the chain
            // ends on its own after pause or stop. A position of -1 shows "0:00".
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // With a seek bar the post goes through the seek bar; otherwise it goes
                    // through the time view.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(timeUpdater, 1000L);
                    }
                    return;
                }

                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(formatTime(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(timeUpdater, 1000L);
                }
            }
        }
    };

    //Get and return the text that goes before and after the selected item
    private String getListeningText(AudioItem item)
    {
        // Builds share text for an item: title, then artist, year and album in brackets, then the
        // URI for remote items, all wrapped in the listening_to string. For example title
        // "Morning", artist empty, year "2001", album "Live" gives "Morning (2001, Live)".
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                // The variable named albumArtist holds item.year, so the second bracketed value is
                // the year.
                String albumArtist = item.year;
                String album = item.album;

                // check values
                boolean hasArtistTitle = artist != null && artist.length() > 0;
                boolean hasAlbumArtistTitle = albumArtist != null && albumArtist.length() > 0;
                boolean hasAlbumTitle = album != null && album.length() > 0;

                // The bracket is added only when at least one of the three values is non-empty;
                // the values that are present are joined by ", ".
                if (hasArtistTitle || hasAlbumArtistTitle || hasAlbumTitle)
                {
                    // append artist and album titles in brackets
                    String artistAndAlbum = title + " (";
                    if (hasArtistTitle)
                    {
                        artistAndAlbum += artist;
                        if (hasAlbumArtistTitle)
                        {
                            artistAndAlbum += ", " + albumArtist;
                        }
                        if (hasAlbumTitle)
                        {
                            artistAndAlbum += ", " + album;
                        }
                    }
                    else if (hasAlbumArtistTitle)
                    {
                        artistAndAlbum += albumArtist;
                        if (hasAlbumTitle)
                        {
                            artistAndAlbum += ", " + album;
                        }
                    }
                    else
                    {
                        if (hasAlbumTitle)
                        {
                            artistAndAlbum += album;
                        }
                    }
                    title = artistAndAlbum + ")";
                }

                // update title string
                if (item.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // Without a title the URI alone is used; with neither, the placeholder receives an
                // empty string.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(com.beltetra.R.string.listening_to, text);
    }

    //Check and request permission for saving
    private void checkRingtonePermission(int type, int index)
    {
        // set pending item
        pendingPermissionType = type;
        // The pending values are stored first, because the permission dialog and the system
        // request finish later and read them back.
        pendingPermissionIndex = index;

        // check for permission to write external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission already granted the action runs at once and the pending values
        // are cleared; otherwise they stay until the request comes back.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            // we have permission
            switch (type)
            {
                // Menu types 1, 2 and 3 map to the ringtone, notification and alarm types, the
                // values setRingtoneForItem and getRingtoneTypeName accept.
                case 1: // ringtone

                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound

                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm sound

                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // clear pending item
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;

        }
        else
        {
            // explain why we need the permission before asking for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // ask permission
                showConfirmDialog(getString(com.beltetra.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK passes pendingPermissionType as the request code, which
                        // onRequestPermissionsResult maps back to a ringtone type; Cancel or a
                        // dismissal clears the pending values.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request the permission
                                ActivityCompat.requestPermissions(Radio230806.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clear pending item
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // clear pending item
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });

            }
            else
            {
                // request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        }
    }

    //Show the metadata info from the stream and/or mp3 file in track info view.
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        // clear task
        currentTask = null;
        // Clearing these before the post means that a cancel on the progress dialog finds no task
        // to cancel.
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            // Posted because fetch callbacks can arrive off the main thread; the progress dialog
            // is removed and the info dialog is shown from the UI thread.
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // create dialog text
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) // stream
                    {
                        // Info other than the shared empty instance is treated as a stream result;
                        // the empty instance falls to the file branch.
                        String ln = System.getProperty("line.separator");

                        // title is always from icy info
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + ln + ln + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status shows "online", and 0 shows "offline".
                        String line1 = getString(trackInfo.status != 0 ? com.beltetra.R.string.metadata_status_online : com.beltetra.R.string.metadata_status_offline);
                        String line2 = getString(com.beltetra.R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
                        String line3 = getString(com.beltetra.R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
                        String line4 = getString(com.beltetra.R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
                        String line5 = getString(com.beltetra.R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                        // Five statistics lines, online state, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = line1 + ln + line2 + ln + line3 + ln + line4 + ln + line5;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    else // file
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }

                    // New info always opens at the top, and showingTrackInfo lets onPrepareDialog
                    // fill the fields before the dialog shows.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A failed fetch is remembered, so the next request for it skips the fetch.
                    if (trackInfo == StreamInfo.empty() && isNewBadHtml(item.uri))
                    {
                        // Comparing by identity with StreamInfo.empty() records only lookups that
                        // produced the shared empty result.
                        lastBadHtml = item.uri;
                    }
                }
            });

        }
    }

    // helper to set shuffle mode
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        // store
        if (playlist != null)
        {
            // The mode goes to the local playlist, to the service's playlist when there is one,
            // and to preferences under "PLAYLIST_MODE", so that it survives when either playlist
            // is replaced.
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        else
        {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
        }

        // persist
        SharedPreferences prefs = getSharedPreferences("com.beltetra.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // show status message
        if (statusMessage != null && statusMessage.length() > 0)
        {
            // A null or empty message shows no toast; the options-menu paths pass null for this
            // reason.
            showToast(statusMessage);
        }

    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist, then is
     * persisted under "REPEAT_MODE" in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        // store
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // persist
        SharedPreferences prefs = getSharedPreferences("com.beltetra.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // show status message
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // show pause button while playing, play button otherwise
    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only while playing on this playlist,
        // play otherwise.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.beltetra.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.beltetra.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean isSeekable()
    {
        return false;
    }

    private boolean cacheFileExists(String fileName)
    {
        // True only for a non-empty name whose resolved cache path exists and only while the cache
        // service is bound.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // true if the stream page for this URL has not already been found to be bad
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    //Ask the user to allow this app to modify system settings
    private void requestWriteSettingsPermission(int type, int index)
    {
        // set pending item
        pendingPermissionType = type;
        // Remembers the action and index so that onActivityResult can resume after the system
        // settings screen.
        pendingPermissionIndex = index;

        showConfirmDialog(getString(com.beltetra.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // open the system settings screen
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's entry.
                        intent.setData(Uri.parse("package:com.beltetra"));
                        // Request code 50 is the value onActivityResult checks to resume the
                        // ringtone flow.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // clear pending item
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // clear pending item
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    // hand the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a new playlist to the service while trying to keep the current track. If the
        // service has no playlist, the new one is simply set. With a playlist whose contents
        // differ from this activity's and that is not the same playlist, nothing changes.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.initialize();
                // When the service playlist already matches, the index and track are left as they
                // are and only the player state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only if its item is the one the service
                    // is playing; otherwise the playing item is looked up in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Lookup by item first, then by URI; for example an item whose
                            // metadata changed but whose URI stayed the same is still found by
                            // URI.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1 when the track is not in the new list, leaves
                    // the new playlist's current index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live state so that the new playlist saves and reports the same
                // playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One toast is created lazily and reused, so a new message replaces the text on screen
            // instead of queuing another toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean hasTimeDisplay()
    {
        return true;
    }

    // tint the player controls
    private void applyToolbarColors(int color)
    {
        // -1 means "use the toolbar theme's text color"; if that theme attribute is missing,
        // currentColor keeps its previous value.
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttributeResourceId(this, com.beltetra.R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                currentColor = color;
            }
        }
        else
        {
            currentColor = color;
        }
        // The icon tint from the toolbar theme overrides the plain color when the theme exists.
        toolbarTextColor = currentColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, com.beltetra.R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarTextColor = ThemeUtils.getIconTintColor(ThemeUtils.getThemedContext(this, themeId), currentColor);
        }
        // Only play, pause, title, time and stop are tinted; each is found by id and skipped when
        // absent.
        ImageView playView = (ImageView) findViewById(com.beltetra.R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.beltetra.R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.beltetra.R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(currentColor);
        }
        TextView timeView = (TextView) findViewById(com.beltetra.R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(currentColor);
        }
        ImageView stopView = (ImageView) findViewById(com.beltetra.R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // start the service that sets the item as ringtone, notification or alarm sound
    private void setRingtoneForItem(int index, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone for the ringtone type. Each failure shows its own toast; only when
        // all pass is the item, its folder and the type sent to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem;
                if (playlist.isValidIndex(index))
                {
                    selectedItem = playlist.getItem(index);
                }
                else
                {
                    selectedItem = null;
                }
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(com.beltetra.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on devices without a phone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, com.beltetra.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.beltetra.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.beltetra.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.beltetra.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getRingtoneTypeName throws for a type that is not one of the three, before this toast
        // can show.
        Toast.makeText(this, getString(com.beltetra.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(com.beltetra.R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    /**
     * Moves the local selection, then asks the service to play that index. The request goes
     * through startService with TRACK_INDEX and auto-play off, after the service receives this
     * playlist.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent unless the adapter has a row at the index and the service is connected;
        // the local index has already moved either way.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beltetra.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that updateNowPlayingUi looks the view up again and writes the service's
            // now-playing text.
            trackTitleView = null;
            // Without a binding the service is bound again; the UI update then comes from
            // onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored even when the view cannot be found, so the text is still saved and compared
        // later.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(com.beltetra.R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Maps the RingtoneManager type to its display name.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.beltetra.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.beltetra.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.beltetra.R.string.alarm_sound;
                break;
            default:
                // Only these three types are valid. Any other value throws, including from the toast
                // paths in setRingtoneForItem.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName()
    {
        // "Radio" lowercased plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // ask the playlist manager to expand the playlist
    private void expandPlaylist()
    {
        // Starts an expansion. An empty playlist built from the same path, id and modes as in
        // onCreate, but without adding tracks, is published to the manager, which receives the
        // resource array ids and expands and saves the result.
        Intent intent = new Intent("com.beltetra.Radio230806.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230806_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio230806/radio_playlist_792495_516441_230806";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The skeleton must be published before the service starts, so the manager finds it when
        // it handles EXPAND.
        Radio230806_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", com.beltetra.R.array.Radio230806_track_files);
        intent.putExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", com.beltetra.R.array.Radio230806_track_titles);
        intent.putExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.beltetra.R.array.Radio230806_track_descriptions);
        intent.putExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.beltetra.R.array.Radio230806_track_types);
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230806_playlist.json");
        // Makes the manager save right after expanding, which is why PLAYLIST_EXPANDED does not
        // call savePlaylist.
        intent.putExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only sets progressVisible, and the spinner appears
        // once onCreateOptionsMenu runs.
        startRefreshProgress();
    }

    // copy playlist to list view
    private void refreshList()
    {
        // Before onCreate sets the recycler view there is nothing to refresh, and auto-play is
        // skipped too.
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once with this activity as its listeners; later calls only swap
        // the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.beltetra.R.layout.audio_list_row_radio230806));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            // Returns to the row saved by savePlaylistPosition, or row 0 when none was saved.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // auto play if needed
        if (playlist != null && audioService != null)
        {
            // Auto-play needs both the playlist and a connected service; in onCreate the service
            // is not connected yet, so onServiceConnected handles it then.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only when stopped, or paused on another
                // playlist. The launch track is dropped even when nothing plays.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending auto-play there is nothing to clear, hence the early return.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // mode starts as null, so the lookup always runs: the local playlist's mode first, then
        // the service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // save current item position for fast restore
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        // The player state and current track are saved next to the scroll position
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds this activity's playlist, whether it is playing, paused
        // or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no separate write-settings permission, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void stopBlinking()
    {
        // Forces the time view visible after stopping, so a blink cycle does not leave it hidden.
        if (blinkRunner != null && timeCurrentView != null)
        {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
        // no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress()
    {
        boolean pending;
        // With the menu item present the spinner is shown at once and nothing stays pending.
        // Without it, progressVisible records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, com.beltetra.R.layout.actionbar_indeterminate_progress);
            pending = false;
        }
        else
        {
            // show progress once the menu item is ready
            pending = true;
        }
        progressVisible = pending;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressVisible = false;
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(com.beltetra.R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // display track info
    private void updateNowPlayingUi()
    {
        // Only acts when the service holds this playlist. The title is written only when the title
        // view has not been looked up yet, such as after onStop or playTrackAt cleared it.
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second time updates while playing.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(timeUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // The button state follows the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // The playlist is published to the manager before the SAVE intent starts, so the service
        // saves this instance.
        Intent intent = new Intent("com.beltetra.Radio230806.PlaylistManager.action.SAVE", null, this, Radio230806_PlaylistManager.class);
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230806_playlist.json");
        Radio230806_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkRunner != null)
        {
            blinkRunner.start();
        }
    }

    /* event handlers */

    @Override
    public final void onPlaylistItemClick(int index)
    {
        // Negative indexes, which do not name a row, are ignored.
        if (index < 0)
        {
            return;
        }

        // play track
        playTrackAt(index);

        // set event and label
        String eventName = getEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group is the action and its item id is the row position, which
        // onContextItemSelected reads back as the index. Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position))
        {
            // create context menu
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the row has an item; a missing item gets the
                // generic menu title.
                menu.add(6, position, 0, com.beltetra.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.beltetra.R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone, matching the check in setRingtoneForItem.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, com.beltetra.R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(2, position, 0, com.beltetra.R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(3, position, 0, com.beltetra.R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, com.beltetra.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.beltetra.R.string.Radio230806_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.beltetra.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent activity is decided by the shared helper for the "material"
        // style.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the write settings screen
        if (requestCode == 50)
        {
            // Code 50 returns from the write-settings screen. If the permission is now granted,
            // the flow continues with the storage permission check; otherwise the pending action
            // is dropped.
            if (canWriteSettings())
            {
                // Both pending values must still be set, because a dialog outcome may already have
                // cleared them.
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                {
                    checkRingtonePermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        // The parent still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Handles the player control buttons and the shuffle and repeat indicators by view id.
        if (view != null)
        {
            int id = view.getId();
            if (id == com.beltetra.R.id.play)
            {
                if (audioService != null)
                {
                    // Play switches the service to this playlist even if it was on another one,
                    // then plays the local current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.beltetra.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.beltetra.R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.beltetra.R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.beltetra.R.id.prev)
            {
                // When the service holds this playlist it moves to the previous track; otherwise
                // only the local selection moves and the list redraws without playing.
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.beltetra.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == com.beltetra.R.id.next)
            {
                // Same split as previous: the service advances its current playlist, or the local
                // playlist advances with a MANUAL reason and nothing plays.
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.beltetra.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == com.beltetra.R.id.indicator_shuffle)
            {
                // SEQUENTIAL turns shuffle on; any other mode turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.beltetra.R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.beltetra.R.string.audio_shuffle_is_off));
            }
            else if (id == com.beltetra.R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the cycle starts
                // from OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.beltetra.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.beltetra.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.beltetra.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        // The item id is the playlist position set by onCreatePlaylistItemContextMenu, and -1 goes
        // straight to the parent.
        int index = item.getItemId();
        if (index != -1)
        {
            // Groups 1 to 6 match the entries added by onCreatePlaylistItemContextMenu; any
            // unknown group goes to the parent.
            switch (item.getGroupId())
            {
                case 1: // ringtone

                    if (ringtoneAllowed)
                    {
                        // The write-settings permission is checked first and the storage
                        // permission second; each step can go through a dialog that stores the
                        // pending action.
                        if (canWriteSettings())
                        {
                            // save the file as ringtone
                            checkRingtonePermission(1, index);

                        }
                        else
                        {
                            // get WRITE_SETTINGS permission
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    return true;

                case 2: // notification sound

                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            // save the file as notification sound
                            checkRingtonePermission(2, index);

                        }
                        else
                        {
                            // get WRITE_SETTINGS permission
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    return true;

                case 3: // alarm sound

                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            // save the file as alarm sound
                            checkRingtonePermission(3, index);

                        }
                        else
                        {
                            // get WRITE_SETTINGS permission
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    return true;

                case 4: // share

                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                // get track title info
                                String title = getListeningText(selectedItem);
                                // Falls back to the app name when the listening text is empty.
                                if (title.length() == 0) // no title
                                    title = getString(com.beltetra.R.string.listening_to, AppUtils.getAppName(this, listeningToColorIndex));

                                // create intent to share with apps that can deal with receiving text
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);

                            } else {
                                Toast.makeText(this, com.beltetra.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        }
                        else
                        {
                            Toast.makeText(this, com.beltetra.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // check intent
                        if (intent != null)
                        {
                            // send text using chosen app
                            startActivity(intent);

                            return true;
                        }
                    }

                    // A failed share still reaches the final return true, so the menu event counts
                    // as handled.
                    break;

                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();

                            // show track info dialog
                            pendingTrackItem = selectedItem;
                            // Showing dialog 3 makes onPrepareDialog start the fetch for
                            // pendingTrackItem.
                            showDialog(3);
                        }
                    }

                    return true;
                }

                case 11: // play cached
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false)
                        {
                            // Separate request codes for the play and load PendingIntents keep
                            // them distinct: PendingIntents that differ only in extras would
                            // otherwise match and be reused.
                            int requestCode = RequestCodes.next();

                            // get playlist info
                            Playlist currentPlaylist = playlist;
                            String selectedTitle = selectedItem.title;

                            // create intent to launch play UI for cached track
                            Intent playIntent = new Intent("com.beltetra.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.beltetra.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.beltetra.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.beltetra.extra.PLAYLIST_MANAGER_PREFIX", Radio230806_PlaylistManager.getActionPrefix());
                            if (selectedTitle != null && selectedTitle.isEmpty() == false)
                            {
                                playIntent.putExtra("com.beltetra.extra.TITLE", selectedTitle);
                            }

                            // add intent for loading playlist
                            Intent loadIntent = Radio230806_PlaylistManager.createLoadIntent(this, "Radio230806_playlist.json");
                            // The playlist load intent is wrapped as a PendingIntent so the play
                            // request can reload this playlist by itself.
                            playIntent.putExtra("com.beltetra.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null)
                            {
                                // When bound, the cache service downloads and later fires the play
                                // intent itself; otherwise a DOWNLOAD intent with autoplay extras
                                // starts the service.
                                if (audioCacheService != null)
                                {
                                    // auto play file when download complete, display loading UI immediately
                                    audioCacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                                }
                                else // service not running - call startService() first
                                {
                                    // start download
                                    Intent downloadIntent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.beltetra.extra.FROM_URI", selectedItem.uri);

                                    // auto play file when download complete, display loading UI immediately
                                    downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                    startService(downloadIntent);
                                }

                                // set event and label
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, com.beltetra.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }

                    break;
                }

                case 12: // download
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false)
                        {
                            // Downloads only apply to downloadable items that are not live
                            // streams; other items fall through to the final return true.
                            if (audioCacheService != null) // service running
                            {
                                audioCacheService.downloadFile(selectedItem.uri);

                                return true;
                            }
                            else // service not running - call startService() first
                            {
                                // start download
                                Intent downloadIntent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.beltetra.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY", false);
                                startService(downloadIntent);

                                return true;
                            }

                        }
                    }

                    break;
                }

                case 13: // cancel download
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);

                            return true;
                        }

                    }

                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // play
                {
                    playTrackAt(index);

                    // set event and label
                    String eventName = getEventName();
                    String eventLabel = getActivityTitleForAnalytics();

                    return true;
                }

                case 16: // pause
                {
                    // Pause and stop act only when the row is the current item of the playlist
                    // held by the service.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }

                    break;
                }

                case 17: // stop
                {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // set player type
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        // stop track
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }

                    break;
                }

                case 18: // reset position
                {
                    boolean handled = false;
                    if (audioService != null && playlist != null)
                    {
                        // For the current item the track is released and its cached progress
                        // reset; for any other row only the cached progress is reset, which needs
                        // the cache service.
                        boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        // stop current track if any
                        if (isCurrentService)
                        {
                            // stop current track
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releaseCurrentTrack();

                            if (audioCacheService != null)
                            {
                                // set player progress for cached file
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // set player progress for cached file
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            // Redraws only when something was reset and an adapter exists;
                            // otherwise the final return true still applies.
                            handled = true;
                        }

                        // redraw current view
                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }

                        }
                    }

                    break;
                }

                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null) // service running
                            {
                                audioCacheService.deleteCachedFile(selectedItem.uri);

                                return true;
                            }
                            else // service not running - call startService() first
                            {
                                // start delete
                                Intent deleteIntent = new Intent("com.beltetra.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.beltetra.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);

                                return true;
                            }

                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognised group that breaks out of the switch is reported as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The parent runs first; the views below are found only after it.
        super.onCreate(savedInstanceState);

        // store local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(com.beltetra.R.string.Radio230806_activity_title);

        // inflate player controls
        ViewStub stub = (ViewStub) findViewById(com.beltetra.R.id.music_controls);
        // The controls layout replaces the stub; with NO_ID the inflated root keeps its own id.
        if (stub != null)
        {
            // set layout
            stub.setLayoutResource(com.beltetra.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            // inflate layout
            View stubView = stub.inflate();

            // hide the stub if nothing was inflated
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.beltetra.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.beltetra.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(com.beltetra.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is required: it is used without a null check.
        recyclerView = (RecyclerView) findViewById(com.beltetra.R.id.recycler);
        recyclerView.setHasFixedSize(true); // each item is the same size
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningToColorIndex == -1) {
            listeningToColorIndex = AppUtils.getAccentColor(this);
        }

        // handle saved state
        boolean isExpanding = false;
        // Restores the dialog and status state. A restored pendingTrackItem means a fetch was
        // under way, so isExpanding forces a fresh playlist load below.
        if (savedInstanceState != null)
        {
            // dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                isExpanding = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored status is shown again before the service connects.
                setTrackTitle(statusText);
            }

            // playlist
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored so that a recreated activity keeps the refresh item and its spinner while a
            // load is still in progress.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // auto play on initial startup
        boolean activityRestarted = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The launch track is used only on a fresh creation, never after recreation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            activityRestarted = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is pending only on a first launch that did not come from a notification; for
        // example a launcher start gives true, and a rotation or a notification tap gives false.
        autoPlayPending = savedInstanceState == null && activityRestarted == false;

        // load playlist if needed
        if (Radio230806_PlaylistManager.isLoading(this) == false) // not currently loading
        {
            // get track types from resources
            playlistExpandable = Playlist.isExpandable(this, com.beltetra.R.array.Radio230806_track_types, com.beltetra.R.array.Radio230806_track_files);
            // Expandable playlists are loaded from the saved file through the manager, which
            // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable)
            {
                needRefreshAction = true; // show refresh icon

                // max age 0 means don't respect throttle
                long maxAge = 0;
                // A restored dialog or fetch asks the manager to load with maxAge 0.
                if (showingTrackInfo == false && isExpanding == false) {
                    maxAge = 86400000; // 24 hours in milliseconds
                }

                // load saved playlist if age is < 24 hours
                Intent loadIntent = new Intent("com.beltetra.Radio230806.PlaylistManager.action.LOAD", null, this, Radio230806_PlaylistManager.class);
                loadIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230806_playlist.json");
                loadIntent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);

            }
            else
            {
                // build playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built here from the four resource arrays; the
                // service is not connected yet, so refreshList cannot auto-play now.
                expander.path = "Radio230806/radio_playlist_792495_516441_230806";
                expander = expander.addTracks(this, com.beltetra.R.array.Radio230806_track_files, com.beltetra.R.array.Radio230806_track_titles, com.beltetra.R.array.Radio230806_track_descriptions, com.beltetra.R.array.Radio230806_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                // copy playlist to list view
                refreshList();
            }
        }
        else // load in progress
        {
            // initialize playlist controls
            if (savedInstanceState == null)
            {
                // On a fresh creation during a load the flags are recomputed; after recreation
                // they come from the bundle.
                playlistExpandable = Playlist.isExpandable(this, com.beltetra.R.array.Radio230806_track_types, com.beltetra.R.array.Radio230806_track_files);
                needRefreshAction = playlistExpandable; // only show refresh icon if we expand the playlist
            }

            // The spinner is shown only while an expansion runs.
            if (Radio230806_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // set the song volume for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // add ad
        LinearLayout adLayout = (LinearLayout) findViewById(com.beltetra.R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // get current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read only when a display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 3 is the fetch progress and dialog 2 the track info; all other ids go to the
        // parent.
        switch (id)
        {
            case 3: // getting track info

                // create progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(com.beltetra.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // A cancel with no task in flight leaves the dialog and pendingTrackItem
                        // as they are.
                        if (currentTask != null)
                        {
                            // cancel task
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;

                            // remove dialog
                            removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;

            case 2: // track info

                // create content view
                trackInfoView = LayoutInflater.from(this).inflate(com.beltetra.R.layout.audio_track_info, null);

                // create builder
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // set title, content and button
                dialog = builder.setTitle(com.beltetra.R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog either way stops onPrepareDialog and
                                // onSaveInstanceState from treating it as shown.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.beltetra.R.menu.radio_list_options_menu, menu);

        // The share item goes on the toolbar with its share icon.
        if (shareVisible)
        {
            MenuItem shareMenu = menu.findItem(com.beltetra.R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(com.beltetra.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.beltetra.R.id.share);
        }

        // show refresh action if needed
        if (needRefreshAction) {
            // The item is kept for the spinner methods, and a request recorded before the menu
            // existed is replayed now.
            refreshMenuItem = menu.findItem(com.beltetra.R.id.refresh);

            // show progress bar if needed
            if (progressVisible)
            {
                startRefreshProgress();
            }
        }
        else {
            // Cleared so the spinner methods do nothing while the item is removed.
            refreshMenuItem = null;
            menu.removeItem(com.beltetra.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // load ad
        LinearLayout adLayout = (LinearLayout) findViewById(com.beltetra.R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // reset member variables & resources
        if (currentTask != null)
        {
            // Stops a running fetch so that its callback finds no task when the activity is gone.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        // remove reference to Audio service
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Stays null, so mode changes from this menu show no toast.
        String statusString = null;

        // The repeat entries need a playlist. The shuffle entries apply without one and leave
        // handled false, so the parent also receives them.
        switch (item.getItemId())
        {
            case com.beltetra.R.id.goto_current_track:
            {
                Toast.makeText(this, com.beltetra.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            case com.beltetra.R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusString); // no status message
                    handled = true;
                }

                break;

            case com.beltetra.R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusString); // no status message
                    handled = true;
                }

                break;

            case com.beltetra.R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, statusString); // no status message
                    handled = true;
                }

                break;

            case com.beltetra.R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, statusString); // no status message

                break;

            case com.beltetra.R.id.shuffle_mode_off:

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, statusString);

                break;

            case com.beltetra.R.id.share:
            {
                String listeningToText = "";
                // Prefers the service's current track, then the local current item, then the app
                // name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    // get title of current track
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder does not count as a title.
                    if (title != null && title.length() > 0 && title.equals(getString(com.beltetra.R.string.no_track)) == false)
                    {
                        listeningToText = getString(com.beltetra.R.string.listening_to, title);
                    }

                    // add URL if needed
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Remote items add their URI after the title.
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (listeningToText.length() > 0)
                        {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningToText = getListeningText(currentItem);
                }

                if (listeningToText.length() == 0) // not playing any file, use default text
                    listeningToText = getString(com.beltetra.R.string.listening_to, AppUtils.getAppName(this, listeningToColorIndex));

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(sendIntent);

                handled = true;

                break;
            }

            case com.beltetra.R.id.refresh:

                // save current item position for fast restore
                savePlaylistPosition();

                // expand playlist
                expandPlaylist();

                // Refresh first saves the scroll position, then expands the playlist again.
                String refreshEventName = getEventName();
                String label = getActivityTitleForAnalytics();

                handled = true;

                break;

            case com.beltetra.R.id.stop:

                if (audioService != null)
                {
                    // stop track
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;

            default:
                break;

        } // switch

        // Unhandled items go to the parent.
        if (handled == false)
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        // call parent method
        super.onPause();

        // save current item position for fast restore
        savePlaylistPosition();

        // clear saved instance state
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 3:

                break;

            case 2: // track info

                // Fills the info dialog only while showingTrackInfo is set; each section is hidden
                // when its text is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // get controls
                    TextView titleTextView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.title_text);

                    // title
                    if (titleTextView != null)
                    {
                        String titleText = "";
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            titleText = getString(com.beltetra.R.string.track_has_no_title);
                        else
                            titleText = trackInfoTitle;

                        titleTextView.setText(titleText);

                    }

                    View artistHeadingView = trackInfoView.findViewById(com.beltetra.R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(com.beltetra.R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.artist_text);

                    // artist
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(com.beltetra.R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(com.beltetra.R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.album_text);

                    // album
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(com.beltetra.R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(com.beltetra.R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.year_text);

                    // year
                    if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(com.beltetra.R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(com.beltetra.R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.shoutcast_text);

                    // shoutcast
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(com.beltetra.R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(com.beltetra.R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.description_text);

                    // description
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // scroll to saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.beltetra.R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the description
                            // has its height.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, scrollY);
                                    }

                                });
                            }
                        }
                    }

                }

                break;

            default:

                break;
        }

        // Every time dialog 3 is prepared, with a pending item, a fetch starts, including after
        // recreation.
        if (id == 3 && pendingTrackItem != null) // getting track info
        {
            final AudioItem item = pendingTrackItem;

            // check if we should use stream info, asset file or metadata loader
            if (item.type.isLiveStream()) // stream
            {
                // Streams are fetched unless the last lookup for this URI failed, in which case
                // the dialog shows with empty info.
                if (isNewBadHtml(item.uri)) // get stream info
                {
                    pendingTrackItem = item;
                    StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                    {
                        @Override
                        public void onStreamInfo(StreamInfo trackInfo)
                        {
                            // display track info
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    currentTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});

                }
                else // use last text
                {
                    // display track info
                    showTrackInfo(item, StreamInfo.empty());

                }

            }
            else
            {
                // create callback
                pendingTrackItem = item;
                // One listener serves both asset and file loaders; it clears the task, then posts
                // the dialog switch to the main thread.
                MetadataTask.Listener listener = new MetadataTask.Listener()
                {
                    @Override
                    public void onMetadataLoaded(final String title, final String artist, final String album, final String year)
                    {
                        // clear task
                        currentTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);

                                    // A missing or empty title from the file falls back to the
                                    // playlist title.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    // A missing or empty file title falls back to the playlist
                                    // title.
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    // display track info
                                    scrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) // asset
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    currentTask = assetInfoTask;
                    try
                    {
                        // get file
                        String filename = item.uri;
                        // Assets are read from the playlist folder; for example folder "audio"
                        // with uri "a.mp3" opens "audio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && folder.equals("") == false)
                        {
                            filename = folder + "/" + filename;
                        }

                        // read file metadata
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});

                    }
                    catch (IOException e)
                    {
                        // A failed open still shows the dialog with only the playlist title and
                        // description.
                        e.printStackTrace();

                        // clear task
                        currentTask = null;
                        pendingTrackItem = null;

                        // show message
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }

                }
                else // file or podcast
                {
                    // create task
                    MetadataLoader metadataLoader = new MetadataLoader(listener);
                    // Other files go through MetadataLoader with their URI.
                    currentTask = metadataLoader;
                    metadataLoader.execute(new String[]{item.uri});
                }
            }
        }
        else if (id == 3) // should be removed
        {
            // Dialog 3 without a pending item is removed by a posted call, after the prepare step.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes match the menu types passed in checkRingtonePermission; 1, 2 and 3
            // become the ringtone, notification and alarm types.
            case 1: // ringtone

                // Request codes 1 to 3 come from checkRingtonePermission; a denied or empty result
                // does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // we have permission
                    setRingtoneForItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2: // notification sound

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // we have permission
                    setRingtoneForItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3: // alarm sound

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // we have permission
                    setRingtoneForItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                // Other codes go to the parent.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear pending item
        pendingPermissionType = -1;
        // The pending action is cleared after every result.
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expandable playlists refresh the ad when the activity restarts.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // call parent method
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping the instance; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll offset is saved only when the dialog is showing; the other fields are saved
        // every time.
        super.onSaveInstanceState(outState);

        // dialog state
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // save description scroll position
            View scrollView = trackInfoView.findViewById(com.beltetra.R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        // info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // playlist
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // status
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // call parent method
        super.onStart();

        // get global settings
        streamMode = PodcastPreferences.getPlayerType(this);

        // create or bind audio service if needed
        if (serviceBound == false && serviceStarted == false)
        {
            // start audio service
            serviceStarted = true;
            // Binding with BIND_AUTO_CREATE also creates the service, and serviceStarted is set
            // first so onStop unbinds even if it never connects.
            Intent audioIntent = new Intent("com.beltetra.audio.action.START", null, Radio230806.this, AudioService.class);
            audioIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // create and register audio service receiver if needed
        if (audioServiceReceiver == null)
        {
            // Registers the player state broadcasts through the local manager, so they stay inside
            // this process.
            IntentFilter playerFilter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.beltetra.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.beltetra.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.beltetra.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        // create and register set ringtone receiver if needed
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.beltetra.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.beltetra.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // create and register playlist manager receiver if needed
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.beltetra.Radio230806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.beltetra.Radio230806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.beltetra.Radio230806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.beltetra.Radio230806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.beltetra.Radio230806.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // display track info
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the blink runner, then saves the playlist if it is expandable and no save is
        // already running.
        blinkRunner.stop();

        if (playlistExpandable && Radio230806_PlaylistManager.isSaving(this) == false) // auto-library
        {
            savePlaylist();
        }

        // stop cache sync task
        if (cacheSyncTask != null)
        {
            // Cancels the cache sync task with interruption.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // remove reference to service
        if (serviceBound || serviceStarted)
        {
            // Unbinds when bound or when a bind was requested, then clears both flags so that
            // onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;

        }

        // unregister and clear audio receiver
        if (audioServiceReceiver != null)
        {
            // Receivers are unregistered and nulled so that onStart creates fresh ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister and clear ringtone receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister and clear playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear references
        trackTitleView = null;
        // These views are found again on next use.
        seekBar = null;

        // The spinner stops on stop; a running expansion is not cancelled.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        // apply new colors
        if (primary != -1)
        {
            // -1 means no primary color, which leaves the control bar background unchanged.
            toolbarColor = primary;
            LinearLayout controlBar = (LinearLayout) findViewById(com.beltetra.R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        // apply button color
        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // helper to set content view
    @Override
    protected void setContentView()
    {
        // The parent activity class calls this to set the screen's layout.
        setContentView(com.beltetra.R.layout.audio_main);
    }

}
