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
import android.text.format.DateUtils;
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

public class Radio230801 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds -1 until onCreate resolves the colour from the theme.
     */
    int accentColor = -1;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;
    /**
     * Each tick flips the time text between visible and invisible, so two ticks make one blink.
     * Whatever stops the blinker must set the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Pulls the position from the service and shows it on the seek bar and time text. It then
     * reposts itself every 1000 ms while the service reports playing. Once playback pauses or
     * stops, the chain ends until syncPlaybackUi starts it again. A position of -1 means the
     * service has none, and the text shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPositionInFile = audioService.getPosition();
                if (currentPositionInFile != -1) {
                    seekBar.setProgress(currentPositionInFile);
                    String time = TimeFormatter.format(currentPositionInFile);
                    setTimeText(time);
                } else {
                    seekBar.setProgress(currentPositionInFile);
                    setTimeText("0:00");
                }
                // The repost goes through the seek bar here and through the time view below. So
                // when onStop clears seekBar, the ticks move to the time view instead of ending.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
                return;
            }
            // This branch runs when there is no seek bar, as after onStop. Only the time text is
            // kept current.
            int currentPositionInFile = audioService.getPosition();
            if (currentPositionInFile != -1) {
                String time = TimeFormatter.format(currentPositionInFile);
                setTimeText(time);
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(this, 1000);
            }
        }
    };
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is true from bindService until onStop. Together with serviceBound, it
     * prevents a second bind.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * needsAutoPlay and autoPlayTrack (-1 for none) are consumed by onServiceConnected or by
     * refreshPlaylistView, whichever first finds both a playlist and a service.
     */
    private boolean needsAutoPlay;
    private int autoPlayTrack = -1;
    private String statusText;
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private AudioCacheManager cacheClient;
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false;
    private boolean shareEnabled = true, shareMenuVisible = true;
    private boolean playlistExpandable;
    private boolean refreshInProgress, needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * -1 means no pending request. The request field holds kind 1, 2 or 3, and the type field
     * holds the playlist index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean configChanging;
    private Toast toast = null;
    private int toolbarColor;
    private int statusColor = -536870913;
    private int controlsColor = -536870913;
    private int displayRotation = -1;

    private static boolean enabled = true;
    private static final String EVENT_CATEGORY = "Radio";
    private static AndromoActivity.AndromoActivityHelper parentChecker = new AndromoActivity.AndromoActivityHelper();

    /**
     * Builds the controls and the list, and restores saved state. It then either builds the
     * playlist from resources at once or lets the playlist manager load it and deliver it later by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230801_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the root id given in radio_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get music control buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // create recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, so it can skip a full relayout on
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get accent color
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // true while track info is shown or still being fetched
        boolean showingTrackInfo = false;

        // restore instance state, then get argument
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The local copy may also turn true below for a fetch in progress. The field only
            // reflects a dialog that was showing.
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A fetch that was running when state was saved counts as showing info, so the
                // playlist loads without the one-day age limit.
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the now playing text without waiting for the service.
                setTrackTitle(statusText);
            }
            // Saved refresh flags come back here, so onCreateOptionsMenu can rebuild the refresh
            // item before the playlist arrives.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // -1 means no specific track was requested.
        autoPlayTrack = -1;
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification may start playback by
        // itself. Recreations never auto-play.
        needsAutoPlay = (savedInstanceState == null) && !fromNotification;

        // if the main playlist manager service isn't loading the playlist
        if (!Radio230801_PlaylistManager.isLoading(this)) {
            // test expansion conditions
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230801_track_types, R.array.Radio230801_track_files);
            // if the playlist can be expanded
            if (playlistExpandable) {
                // expand the playlist in the main playlist manager service
                needRefresh = true;
                // get last downloaded file age limit
                long lastDownloadedFileAgeLimit = 0;
                // if we're not showing track info
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // set last downloaded file age limit to 1 day
                    lastDownloadedFileAgeLimit = DateUtils.DAY_IN_MILLIS;
                }
                // start playlist manager service
                Intent serviceIntent = new Intent("com.beltetra.Radio230801.PlaylistManager.action.LOAD", null, this, Radio230801_PlaylistManager.class);
                serviceIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230801_playlist.json");
                // The age limit is one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) on a normal
                // start and 0 while track info is involved.
                serviceIntent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", lastDownloadedFileAgeLimit);
                // The loaded playlist arrives later through PlaylistManagerReceiver, which onStart
                // registers.
                startService(serviceIntent);
            }
            else {
                // set playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio230801/radio_playlist_792495_516441_230801";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio230801_track_files, R.array.Radio230801_track_titles, R.array.Radio230801_track_descriptions, R.array.Radio230801_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                playlist = resourceExpander.build();
                // refresh playlist view
                refreshPlaylistView();
            }
        }
        // else the main playlist manager service is loading the playlist (again)
        else {
            // On recreation, playlistExpandable and needRefresh keep their saved values. Only a
            // fresh launch re-tests them while the manager is busy.
            if (savedInstanceState == null) {
                // test expansion conditions
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio230801_track_types, R.array.Radio230801_track_files);
                // need to refresh
                needRefresh = playlistExpandable;
            }
            // if the main playlist manager service is expanding the playlist
            if (Radio230801_PlaylistManager.isExpanding(this)) {
                // show the refresh action
                showRefreshAction();
            }
        }

        // volume controls adjust music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // hook up ad manager
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // apply toolbar colors to the music controls
        int customThemeColor = -1;
        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(customThemeColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // save playlist position
        savePosition();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // when configuration is changing
        configChanging = true;
        // Marks a recreation for a configuration change. This callback runs after onPause, which
        // resets the flag for ordinary pauses.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        blinker.stop();

        // save playlist
        if (playlistExpandable) {
            // if a playlist manager is not currently saving the playlist
            if (!Radio230801_PlaylistManager.isSaving(this)) {
                // Skipped while the manager is already saving, so two saves of the same JSON file
                // are not started together.
                savePlaylist();
            }
        }

        // shut down cache sync task if running
        if (cacheSyncTask != null) {
            // The sync task reads this activity's fields from a background thread and checks
            // isCancelled before each track, so it is cancelled before the services go away.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // if bound, or binding, to audio service
        if (serviceBound || serviceBinding) {
            // disconnect the service
            unbindService(audioServiceConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        // if audio service receiver is not null
        if (audioServiceReceiver != null) {
            // unregister the BroadcastReceiver
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            // Nulled so onStart registers a fresh receiver, keeping register and unregister paired
            // across start and stop.
            audioServiceReceiver = null;
        }

        // if ringtone receiver is not null
        if (ringtoneReceiver != null) {
            // unregister the BroadcastReceiver
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // if playlist manager receiver is not null
        if (playlistManagerReceiver != null) {
            // unregister the BroadcastReceiver
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the title view and seek bar are looked up again after a restart.
        // syncPlaybackUi treats a null title view as its cue to rewrite the title.
        trackTitleView = null;
        // With seekBar null, progress updates touch only the time text until a Stopped broadcast
        // looks the seek bar up again.
        seekBar = null;
        // Drops any spinner. onCreateOptionsMenu shows it again only if refreshInProgress is set
        // anew.
        hideRefreshAction();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // if we aren't bound to or in the process of binding to the audio service
        if ((!serviceBound) && (!serviceBinding)) {
            // connect to the audio service
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.beltetra.audio.action.START", null, this, AudioService.class);
            // The same player type value 3 is also assigned to audioService.playerType throughout
            // this activity.
            serviceIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
            // The bind runs only when neither bound nor pending, so a second start before the
            // connection arrives does not bind twice.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // if audio service receiver is null
        if (audioServiceReceiver == null) {
            // instantiate a BroadcastReceiver
            IntentFilter intentFilter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // register the BroadcastReceiver
            if (audioServiceReceiver != null) {
                // These receivers only get intents sent within this process through
                // LocalBroadcastManager.
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // if ringtone receiver is null
        if (ringtoneReceiver == null) {
            // instantiate a BroadcastReceiver
            IntentFilter intentFilter = new IntentFilter("com.beltetra.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beltetra.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            // register the BroadcastReceiver
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // if playlist manager receiver is null
        if (playlistManagerReceiver == null) {
            // instantiate a BroadcastReceiver
            IntentFilter intentFilter = new IntentFilter("com.beltetra.Radio230801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.beltetra.Radio230801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.beltetra.Radio230801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.beltetra.Radio230801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.beltetra.Radio230801.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // register the BroadcastReceiver
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Returns at once until the service connects, and onServiceConnected repeats this sync.
        syncPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater li = getMenuInflater();
        li.inflate(R.menu.radio_list_options_menu, menu);
        // set share icon
        if (this.shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for playlists the manager can expand. A refresh requested
        // before the menu existed is recorded in refreshInProgress and shown now.
        if (this.needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // if refresh in progress
            if (refreshInProgress) {
                // set refresh menu item to progress spinner
                showRefreshAction();
            }
        }
        else {
            // Clearing the reference keeps showRefreshAction and hideRefreshAction away from a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(li, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230801_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // get menu item ID
        int itemId = item.getItemId();

        boolean isHandled = false;

        switch (itemId) {
            // The scroll position is saved before reloading, so refreshPlaylistView can scroll
            // back to it when the expanded playlist arrives.
            case R.id.refresh:
                // save playlist position
                savePosition();

                // load playlist
                loadPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.stop:
                // if audio service is not null
                if (audioService != null) {
                    // ask the audio service to stop the file
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                isHandled = true;
                break;

            case R.id.share:
                // Share text priority is: first, the service's now playing text (unless it is the
                // no_track text) plus the URI of a remote item. Next comes the playlist's current
                // item, and last the app name.
                String shareText = "";

                // if the audio service has a track
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if ((titleText != null) && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && (nowPlayingItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + nowPlayingItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // ensure share text is populated
                if (shareText.length() == 0) {
                    String radioName = AppUtils.getAppName(this, accentColor);
                    shareText = getString(R.string.listening_to, radioName);
                }

                // start share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                isHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists; otherwise super
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

        }

        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * The menu item id is the playlist index, and the group id selects the action;
     * onCreatePlaylistItemContextMenu adds groups 6 and 1 to 4. An item id of -1 is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistItemIndex = item.getItemId();
        if (playlistItemIndex != -1) {
            int menuGroupId = item.getGroupId();

            switch (menuGroupId) {
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(playlistItemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // Dialog 3 is the progress dialog. Its onPrepareDialog starts fetching
                            // info for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    return true;

                case 1:
                    // Write-settings access is obtained first, then storage permission. A disabled
                    // sound kind is still consumed without doing anything.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, playlistItemIndex);
                        } else {
                            requestWriteSettingsPermission(1, playlistItemIndex);
                        }
                    }
                    return true;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, playlistItemIndex);
                        } else {
                            requestWriteSettingsPermission(2, playlistItemIndex);
                        }
                    }
                    return true;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, playlistItemIndex);
                        } else {
                            requestWriteSettingsPermission(3, playlistItemIndex);
                        }
                    }
                    return true;

                case 4:
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        // if there's an active playlist
                        if (playlist != null) {
                            // get the item
                            AudioItem sharedItem = playlist.getItem(playlistItemIndex);
                            if (sharedItem != null) {
                                // get media description
                                String shareText = describeItem(sharedItem);
                                // if media description was empty
                                if (shareText.length() == 0) {
                                    // refer to app name only
                                    String radioName = AppUtils.getAppName(this, accentColor);
                                    shareText = getString(R.string.listening_to, radioName);
                                }
                                // create share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                // error getting playlist item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // error getting playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // if there's a share intent
                        if (shareIntent != null) {
                            // start intent to choose a sharing app
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Groups 14 and 15 both start the selected track.
                    playTrack(playlistItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(playlistItemIndex);
                        // if the audio item can be cached and is not a live stream
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            // generate ID for this request
                            int cacheRequestCode = RequestCodes.next();

                            String title = audioItem.title;
                            // prepare playback
                            Intent playIntent = new Intent("com.beltetra.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.beltetra.extra.TRACK_INDEX", playlistItemIndex);
                            playIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
                            // if there's a playlist
                            if (playlist != null) {
                                // include ID in intent
                                playIntent.putExtra("com.beltetra.extra.PLAYLIST_ID", playlist.id);
                            }
                            String playlistManagerActionPrefix = Radio230801_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.beltetra.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerActionPrefix);
                            // if the item has a title
                            if ((title != null) && (!title.isEmpty())) {
                                // include title in intent
                                playIntent.putExtra("com.beltetra.extra.TITLE", title);
                            }

                            // The load intent and the play intent each get a fresh request code
                            // from RequestCodes.next(). With flags 0, PendingIntent.getService
                            // returns any existing PendingIntent that matches on component, action
                            // and request code, and keeps that one's old extras. Reusing a code
                            // would hand the service an earlier track index or title.
                            Intent loadIntent = Radio230801_PlaylistManager.createLoadIntent(this, "Radio230801_playlist.json");
                            playIntent.putExtra("com.beltetra.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent,
                                            0));

                            // use the pendingIntent to persist the intent
                            PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                            // Without a PendingIntent the choice is still treated as handled, and
                            // a toast is shown instead of a download.
                            if (pendingIntent != null) {

                                // With the cache service bound, the request goes straight to it.
                                // Otherwise the same download starts through an intent that
                                // carries the PendingIntent as its autoplay intent.
                                if ((audioCacheService != null)) {
                                    // use the service's autoPlay mechanism
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // start a cache download and set up the service to autoplay
                                    Intent downloadIntent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    // Items that are missing, not cacheable or live streams fall through to the
                    // return true below, so the choice is consumed with no action.
                    break;

                case 12:
                    // if there's an active playlist
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(playlistItemIndex);
                        // if the item can be cached and is not a live stream
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            // if cache service is not null
                            if (audioCacheService != null) {
                                // queue file for cache download
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            // start a cache download
                            Intent downloadIntent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                case 13:
                    // if there's an active playlist and the cache service is not null
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(playlistItemIndex);
                        if (audioItem != null) {
                            // remove cached data for file
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case 16:
                    // if this item is active in the audio service
                    if ((audioService != null) && (this.playlist != null)
                            && (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (this.playlist.isCurrentIndex(playlistItemIndex))) {
                        // pause the item
                        audioService.playerType = 3;
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing. For any other row, the choice falls
                        // through to return true with no effect.
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;

                case 17:
                    // if this item is active in the audio service
                    if ((audioService != null) && (this.playlist != null)
                            && (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (this.playlist.isCurrentIndex(playlistItemIndex))) {
                        // stop the item
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;

                case 18:
                    // if audio service and playlist are not null
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean isPlayingThisFile = false;
                        // if this item is active in the audio service
                        if ((this.playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (this.playlist.isCurrentIndex(playlistItemIndex))) {
                            // release the player
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The player is released only when the chosen row is the current one;
                            // otherwise only its cached file is released.
                            audioService.releaseCurrentTrack();
                            if (audioCacheService != null) {
                                // release cached data for the file
                                String filePath = this.playlist.getUri(playlistItemIndex);
                                audioCacheService.setProgress(filePath, 0);
                            }
                            isPlayingThisFile = true;
                        }
                        else if (audioCacheService != null) {
                            // get file path at the specified index
                            String filePath = this.playlist.getUri(playlistItemIndex);
                            // release cached data for the file
                            audioCacheService.setProgress(filePath, 0);
                            isPlayingThisFile = true;
                        }

                        // if player was reset
                        if (isPlayingThisFile) {
                            // refresh the list view
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                // The list redraws only after a release. With no cache service and
                                // another row chosen, nothing happens.
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    if ((this.playlist != null)) {
                        AudioItem audioItem = this.playlist.getItem(playlistItemIndex);
                        if (audioItem != null) {
                            // if cache service is not null
                            if (audioCacheService != null) {
                                // delete file from cache
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            // start a file cache delete
                            Intent deleteIntent = new Intent("com.beltetra.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    // Unknown groups go to super. Known groups that break out of the switch still
                    // return true below.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Show context menu for item at absolute index.
     *
     * @param index index of the item.
     */
    @Override
    public void onCreatePlaylistItemContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for a valid playlist index. Every entry uses the index as
        // item id and a group id as the action, which onContextItemSelected decodes. Track info
        // needs a non-null item, and the ringtone entry also needs phone service.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // add ringtone menu item
                if ((ringtoneEnabled) && (hasPhoneService())) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                // add notification sound menu item
                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                // add alarm sound menu item
                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                // add share menu item
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the swatch has no background colour, so the controls keep theirs. The text colour
     * is applied either way, and there -1 again means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // if swatch background color is valid
        if (backgroundColor != -1) {
            // get toolbar background color
            toolbarColor = backgroundColor;
            // set music controls background color
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        // apply toolbar text color to the music controls
        applyToolbarColors(textColor);

    }

    /**
     * Negative indexes are ignored. Other indexes go to playTrack, which plays nothing when the
     * adapter has no item there.
     */
    @Override
    public void onPlaylistItemClick(int index) {
        // if index is out of range
        if (index < 0) {
            return;
        }
        // play the track
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the progress shown while the info is fetched.
     * onPrepareDialog fills both on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording the scroll position, and makes onPrepareDialog leave
                                // the views alone.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Fields reach the views only while showingTrackInfo is set. Each section is
                // hidden when its text is null or empty.
                if (!this.showingTrackInfo) {
                    break;
                }
                if (this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleView.setText(this.trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has been laid out;
                                // before layout the ScrollView has no content height to scroll
                                // within. trackInfoScrollY is 0 for fresh info and the saved
                                // offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    break;
                }
                break;

            case 3:
                // Picks the fetch for trackInfoItem: stream status for live streams, embedded
                // metadata for an asset file, and metadata from the URI otherwise. With no item,
                // the progress dialog is just removed.
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    // if the item is a live stream
                    if (audioItem.type.isLiveStream()) {
                        // if the stream info wasn't unavailable last time
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            // A stream whose URI equals lastBadHtml skips the fetch and shows
                            // empty stream info at once. A null URI is handled the same way, since
                            // isDifferentFromLastHtml returns false for it.
                            this.trackInfoItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            });
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            break;
                        }
                        this.showTrackInfo(audioItem, StreamInfo.empty());
                        break;
                    }
                    this.trackInfoItem = audioItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                            // The listener clears the task and item first. It then posts the UI
                            // work through handler, so dialog and field updates run on the thread
                            // that created the activity.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // dismiss progress dialog
                                        removeDialog(3);
                                        // A missing or empty title from the metadata falls back to
                                        // the playlist title.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        // display track info
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // if the item is an asset
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty folder is prefixed: folder "music" and URI "a.mp3" give
                            // "music/a.mp3". A null or empty folder leaves the URI as the asset
                            // path.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened still ends with the info dialog,
                            // showing only the playlist title and description.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    MetadataLoader metadataLoader = new MetadataLoader(listener);
                    this.trackInfoTask = metadataLoader;
                    metadataLoader.execute(new String[]{audioItem.uri});
                    break;
                }
                // With no item to fetch, the progress dialog is removed on the next handler turn.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss progress dialog
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }
    
    /**
     * Play, pause and stop need a bound service and are ignored otherwise. Previous and next go to
     * the service only while it plays this playlist. Otherwise they just move the list's own
     * position and redraw.
     */
    @Override
    public void onClick(View v) {
        // if the view is null
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {

            // if audio service is not null
            if (audioService != null) {
                // reset the service
                audioService.setPlaylist(playlist);
                // Handing the service this playlist first switches it away from any other playlist
                // it was running.
                audioService.playerType = 3;
                // start the service
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback starts from the playlist's current index, or from 0 without a playlist.
                serviceIntent.putExtra("com.beltetra.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // if audio service is not null
            if (audioService != null) {
                // ask the service to pause the file
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop) {
            // if audio service is not null
            if (audioService != null) {
                // ask the service to stop the file
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // if service is playing this playlist
            if (isPlayingThisPlaylist()) {
                // skip to previous track
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                // if there is a playlist
                if (playlist != null) {

                    // skip to previous track
                    playlist.previous();
                    // get adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // if adapter is not null
                    if (adapter != null) {
                        // refresh the list view
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // error - playlist is null
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            // if service is playing this playlist
            if (isPlayingThisPlaylist()) {
                // skip to next track
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                // if there is a playlist
                if (playlist != null) {
                    // skip to next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // get adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // if adapter is not null
                    if (adapter != null) {
                        // refresh the list view
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // error - playlist is null
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // if playlist is ordered
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Asks the user for write-settings access before a ringtone, notification or alarm sound is
     * set. permissionRequest is 1, 2 or 3 and itemIndex is the playlist index. Both are kept until
     * onActivityResult resumes the request or the user declines.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, final int itemIndex) {
        // remember the pending request
        pendingPermissionRequest = permissionRequest;
        // pendingPermissionType holds the playlist index. -1 in either field means no request is
        // pending.
        pendingPermissionType = itemIndex;
        // configure dialog
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // display system settings
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app itself.
                        writeSettingsIntent.setData(Uri.parse("package:com.beltetra"));
                        // Request code 50 is the one onActivityResult checks before resuming the
                        // pending request.
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // reset the pending request
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        // ask for permission to modify system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset the pending request
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Sets the sound right away if storage permission is already granted. Otherwise it asks for
     * the permission, using the request kind (1, 2 or 3) as the request code so
     * onRequestPermissionsResult knows which sound to set. The pending index must stay set until
     * that callback arrives.
     */
    private void ensureStoragePermission(final int permissionRequest, final int itemIndex) {
        // remember the pending request
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = itemIndex;
        // if we don't have the permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // check if we want to explain why we need that permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // configure dialog
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // re-request the permission
                                ActivityCompat.requestPermissions(Radio230801.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // reset the pending request
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                // show dialog to re-request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // reset the pending request
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
                // Waits for the user's answer in the dialog. The pending fields stay set for the
                // permission callback.
                return;
            }
            // request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequest);
            return;
        }
        // we already have permission, so set the ringtone now
        switch (permissionRequest) {
            // Kinds 1, 2 and 3 map to ringtone, notification and alarm here, in
            // onRequestPermissionsResult and in the context menu groups. These mappings must stay
            // in step.
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

        }
        // reset the pending request
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only the write-settings screen (request code 50) is handled here. The grant is read back
     * with canWriteSettings() rather than from resultCode. Index 0 is valid, so only -1 marks a
     * missing request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if the request code is "Write System Settings"
        if (requestCode == 50) {
            // if we have permission to write system settings
            if (canWriteSettings()) {
                // if there's a pending permission request
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    // validate storage permission and perform pending request
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                // reset the pending request
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the request kinds passed by ensureStoragePermission. An empty
        // grantResults array means the request was cancelled, and nothing is set.
        switch (requestCode) {
            case 1:
                // if permission was granted
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // if permission was granted
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // if permission was granted
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset the pending request
        pendingPermissionRequest = -1;
        // Cleared for every code, including those passed to super, so a stale index cannot feed a
        // later request.
        pendingPermissionType = -1;
    }

    /**
     * Every key written here must match what onCreate reads back. The scroll offset is saved only
     * while the info dialog is showing; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save variables
        super.onSaveInstanceState(outState);
        // if we're currently getting track info
        if (this.trackInfoItem != null) {
            // save related audio item
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // save last bad HTML
        outState.putString("LastBad7Html", lastBadHtml);
        // save track info dialog displayed flag
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // if we're displaying track info
        if (this.showingTrackInfo) {
            // if dialog view is not null
            if (this.trackInfoView != null) {
                // get scroll position
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // StartProgressWhenActionReady carries a refresh whose spinner could not be shown yet.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This track info state is saved and restored across recreation. trackInfoItem is non-null
     * only while a fetch runs.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Holds whichever task is fetching info, so the progress dialog's cancel can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Saved and restored under the key "LastBad7Html". A stream URI equal to it is not fetched
     * again.
     */
    volatile String lastBadHtml;

    /**
     * Fills the track info fields from a stream result and swaps the progress dialog for the info
     * dialog. Task and item are cleared at once on the calling thread; the views are touched only
     * inside the posted runnable. A null or empty streamInfo yields just the playlist title.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // when task exits
        trackInfoTask = null;
        trackInfoItem = null;
        // dismiss task dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss progress dialog
                    removeDialog(3);
                    // if stream info is fetched successfully
                    String title = null;
                    String shoutcast = null;
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String crlf = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // Example: playlist title "Jazz FM" and stream title "Live set" give
                            // "Jazz FM", two line separators, then "Live set".
                            title = audioItem.title + crlf + crlf + streamInfo.getSongTitle();
                        }
                        else {
                            title = audioItem.title;
                        }
                        // Any status other than 0 reads as online. Current and unique listeners,
                        // peak, maximum and bitrate then follow, one line each.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        title = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // display track info
                    showingTrackInfo = true;
                    showDialog(2);
                    // A failed fetch is remembered, so the next request for it skips the fetch.
                    if (streamInfo == StreamInfo.empty() && isDifferentFromLastHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while this playlist is playing;
     * play shows in every other case, including while another playlist plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // only show playing if this is the playing playlist
        boolean isPlayingCurrentPlaylist = false;
        if (isPlaying) {
            isPlayingCurrentPlaylist = isPlayingThisPlaylist();
        }
        // if play button is null
        if (playButton == null) {
            // get it
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // if this playlist is playing
            if (isPlayingCurrentPlaylist) {
                // hide play button
                playButton.setVisibility(View.GONE);
            }
            else {
                // show play button
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // if pause button is null
        if (pauseButton == null) {
            // get it
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // if this playlist is playing
            if (isPlayingCurrentPlaylist) {
                // show pause button
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                // hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. A null URL gives false, so it is
     * never fetched.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null && (!url.equals(lastBadHtml)));
    }

    /**
     * Reuses one Toast, so a new message replaces the last one's text instead of queueing behind
     * it. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace this screen's playlist,
     * hand it to the audio service and redraw. NOT_LOADED starts an expansion, and SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get action
            String action = intent.getAction();

            // if the playlist was loaded successfully
            if ("com.beltetra.Radio230801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // true if the audio service has no playlist or uses this playlist
                boolean isPlayingThisPlaylist = false;
                // if audio service is not null
                if (audioService != null) {

                    // get current audio service playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Measured against the old playlist, before the field is replaced below. A
                    // service with no playlist counts as playing this one, so it takes the loaded
                    // list.
                    isPlayingThisPlaylist = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));

                }

                // playlist is always continuous
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                // shuffle mode is saved
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                // get the loaded playlist
                Playlist loadedPlaylist = Radio230801_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // set playlist flags from this playlist
                    playlist = loadedPlaylist;
                    // Loaded playlists always run with repeat off and with the shuffle mode from
                    // getPlaylistMode, whatever modes they were saved with.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // sync playlist instance variable and running playlist
                    syncAudioServicePlaylist(playlist);

                    // refresh the list view
                    refreshPlaylistView();

                    // save the playlist
                    savePlaylist();

                    // if audio service has no playlist or uses this playlist
                    if (isPlayingThisPlaylist) {
                        // reset the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // These checks run after the service has received the new playlist, so they
                    // compare against it rather than the list it held before.
                    syncPlaybackUi();

                    // if audio service is paused on this playlist
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // start blinking
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }
            } else if ("com.beltetra.Radio230801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no saved playlist falls back to expanding it from the bundled
                // resource arrays. The result comes back as PLAYLIST_EXPANDED.
                loadPlaylist();
            } else if ("com.beltetra.Radio230801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // true if the audio service has no playlist or uses this playlist
                boolean isPlayingThisPlaylist = false;
                // if audio service is not null
                if (audioService != null) {

                    // get current audio service playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This is the same replacement as for PLAYLIST_LOADED, but the expanded
                    // playlist is not saved here. loadPlaylist already asks the manager to save
                    // after expanding.
                    isPlayingThisPlaylist = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));

                }

                // playlist is always continuous
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                // shuffle mode is saved
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                // get the expanded playlist
                Playlist expandedPlaylist = Radio230801_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // set playlist flags from this playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // sync playlist instance variable and running playlist
                    syncAudioServicePlaylist(playlist);

                    // refresh the list view
                    refreshPlaylistView();

                    // if audio service has no playlist or uses this playlist
                    if (isPlayingThisPlaylist) {
                        // reset the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The spinner is cleared even when the manager returned no playlist, so a failed
                // expansion does not leave the refresh item spinning.
                hideRefreshAction();
            } else if ("com.beltetra.Radio230801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.beltetra.Radio230801.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistManagerMode = intent.getStringExtra("com.beltetra.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant, because Enum.valueOf
                // throws IllegalArgumentException for any other name. A missing extra skips the
                // switch.
                PlaylistStatus playlistManagerStatus = (playlistManagerMode != null) ? PlaylistStatus.valueOf(playlistManagerMode) : null;
                if (playlistManagerStatus != null) {
                    switch (playlistManagerStatus) {
                        // if a playlist manager error condition was encountered
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error changes this screen. It stops the refresh
                        // spinner that loadPlaylist started.
                        case ERROR_EXPANDING:
                            // remove indeterminate progress bar
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Points the audio service at newPlaylist while keeping what it is already doing. When the
     * service holds another instance of a compatible playlist, its track position and playback
     * state carry over to newPlaylist. An incompatible service playlist is left alone.
     */
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        // if the audio service is running and the playlist is not null
        if ((audioService != null) && (newPlaylist != null)) {
            // get audio service playlist
            Playlist roAudioServicePlaylist = audioService.getPlaylist();
            // if audio service playlist is valid
            if (roAudioServicePlaylist != null) {
                // The instance test below compares against the field, not newPlaylist. Both
                // callers assign the field to newPlaylist before calling, so the test asks whether
                // the service already holds this object.
                Playlist.initialize();
                // if audio service playlist is not the current playlist
                if (!roAudioServicePlaylist.matches(playlist)) {
                    // if the playlists are not compatible
                    if (!roAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        // An incompatible playlist in the service keeps playing untouched.
                        // Returning here skips both the state copy and setPlaylist below.
                        return;
                    }
                    // assume we want the playlist to use the audio service playlist's position
                    int audioServicePosition = roAudioServicePlaylist.getCurrentIndex();
                    // if the position is missing or doesn't match the now playing track
                    if ((audioServicePosition == -1)
                            || (!AudioItem.areSame(roAudioServicePlaylist.getItem(audioServicePosition), audioService.getCurrentItem()))) {
                        // find track index based on now playing track
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        // if now playing track is valid
                        if (audioServiceItem != null) {
                            // get index using now playing track
                            audioServicePosition = newPlaylist.indexOf(audioServiceItem);
                            // Item equality is tried first and the URI second. If both give -1,
                            // isValidIndex rejects it and newPlaylist keeps its own position.
                            if (audioServicePosition == -1) {
                                audioServicePosition = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        }
                        else {
                            audioServicePosition = -1;
                        }
                    }
                    // if audio service position is valid
                    if (newPlaylist.isValidIndex(audioServicePosition)) {
                        // set playlist position
                        newPlaylist.setCurrentIndex(audioServicePosition);
                    }
                }
                // use the audio service playlist's playback state
                newPlaylist.playerState = audioService.getState();
            }

            // reset the audio service playlist
            audioService.setPlaylist(newPlaylist);
            // Reached when the service had no playlist or a compatible one. A service without a
            // playlist is handed newPlaylist with the same player type value used throughout this
            // activity.
            audioService.playerType = 3;
        }
    }

    /**
     * "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get action
            String action = intent.getAction();

            // if ringtone was set
            if ("com.beltetra.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            // if error callback was received
            else if ("com.beltetra.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls. Everything is ignored while the service
     * plays another playlist, so that playback never shows on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get action
            String action = intent.getAction();

            // if we are not playing this playlist
            boolean isPlayingThisPlaylist = Radio230801.this.isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }

            // if playback state was changed
            if ("com.beltetra.broadcast.STATE_CHANGED".equals(action)) {
                // get playback state
                String playbackStateName = intent.getStringExtra("com.beltetra.extra.STATE");

                // get player type
                int playerType = intent.getIntExtra("com.beltetra.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    case Preparing:
                        // if audio service is not null
                        if (audioService != null) {
                            // update controls
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause and resets the time to 0:00, before the
                        // first position arrives.
                        updatePlayPauseButtons(true);

                        // if blinker is not null
                        if ((blinker != null) && (currentTimeView != null)) {
                            // stop blinker
                            blinker.stop();
                            // Forced visible because the blinker may have stopped on an invisible
                            // phase.
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // if seekbar exists
                        if (seekBar != null) {
                            // reset seekbar
                            seekBar.setProgress(0);
                        }
                        // reset time display
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // sync UI with audio service
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);

                        // if blinker is not null
                        if ((blinker != null) && (currentTimeView != null)) {
                            // stop blinker
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // update controls
                        updatePlayPauseButtons(false);

                        // The paused state is shown by blinking the time. The Preparing, Playing
                        // and Stopped cases stop the blinking again.
                        if (blinker != null) {
                            // start blinking
                            blinker.start();
                        }
                        break;

                    // The seek bar is looked up again here because onStop clears it.
                    case Stopped:
                        // if seekbar is null
                        if (seekBar == null) {
                            // get seekbar
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // if seekbar exists
                        if (seekBar != null) {
                            // reset seekBar
                            seekBar.setProgress(0);
                        }
                        // reset time display
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // if blinker is not null
                        if ((blinker != null) && (currentTimeView != null)) {
                            // halt blinking
                            blinker.stop();
                            // Forced visible as in Preparing. The title below is cleared unless it
                            // already shows the no_track text.
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // if the now playing text is not "no track"
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            // clear now playing text
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // get adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // if adapter is not null
                if (adapter != null) {
                    // refresh the list view
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.beltetra.broadcast.POSITION_CHANGED".equals(action)) {
                // if seekbar exists
                if (seekBar != null) {
                    // get position
                    int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
                    // update seekbar
                    seekBar.setProgress(position);
                    // A missing SEEK_POSITION extra resets the display to 0 and 0:00.
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get now playing text
                String nowPlayingText = intent.getStringExtra("com.beltetra.extra.NOW_PLAYING_TEXT");
                // if caller sent empty now playing text
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    // set now playing text to "no track"
                    nowPlayingText = getString(R.string.no_track);
                }
                // if audio service is stopped
                else if (audioService != null) {
                    // Empty text always becomes no_track. While the service is stopped, any other
                    // text is blanked unless the title already shows no_track.
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                // display now playing text
                setTrackTitle(nowPlayingText);
            }
            else if ("com.beltetra.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.beltetra.broadcast.ERROR".equals(action)) {
                // get error message
                String errorMessage = intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE");
                // if caller sent an error message
                if ((errorMessage != null)) {
                    // display error message text
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Reconciles the cache record of every playlist track with the settings, the files on disk and
     * current playback. Runs on a background thread and checks for cancellation before each track.
     * onPostExecute redraws the list only if a record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads everything through it.
         */
        Radio230801 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // playlist and cache service cannot be null
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // get settings
                final boolean keepFiles = CachePreferences.isCacheEnabled();
                final boolean cacheQueuedFiles = CachePreferences.isAutoDownloadEnabled();

                // if audio service is not null
                if (activity.audioService != null) {
                    // determine currently playing track
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isPlayingThisPlaylist is false.
                    // Every PLAYING or STREAMING record here is then marked STOPPED, and no track
                    // is marked as playing.
                    AudioItem playingTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // start parsing playlist
                    int track = 0;
                    int count = activity.playlist.size();
                    // for each track in the playlist
                    for (; track < count; ++track) {
                        // cancel if task was asked to stop
                        if (isCancelled()) {
                            // Checked once per track, so a cancel from onStop takes effect between
                            // records, not in the middle of one.
                            break;
                        }

                        // get item at this index
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingThisTrack = item.isSameAs(playingTrack);

                            // if the file is in the cache database
                            if (activity.audioCacheService.hasItem(uri)) {
                                // get state
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // if this is a permanent cache record
                                if (cacheItem.complete) {
                                    // if the permanent file is missing
                                    if ((!keepFiles) || (!activity.cachedFileExists(cacheItem.fileName))) {
                                        // delete the file table record
                                        activity.audioCacheService.setComplete(uri, false);
                                        // A permanent record is demoted when keeping files is off
                                        // or its file is gone.
                                        changed = true;
                                    }
                                }
                                else {
                                    // if the file download has completed
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // if the file exists on external storage
                                        if ((keepFiles) && (activity.cachedFileExists(cacheItem.fileName))) {
                                            // make it permanent
                                            activity.audioCacheService.setComplete(uri, true);
                                        }
                                        else {
                                            // clear cached data for the file
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        // A finished non-permanent download becomes permanent if
                                        // files are kept and the file exists. Otherwise its state
                                        // is reset to NONE.
                                        changed = true;
                                    }

                                }

                                // get state
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // if queued files should be downloaded
                                if (cacheQueuedFiles && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    // if the item can be cached and is not a live stream
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        // start cache download
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING)
                                        || (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    // if we're not playing the current track
                                    if ((!isPlayingThisPlaylist) || (!isPlayingThisTrack)) {
                                        // mark the file as stopped
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        // A PLAYING or STREAMING state left on a track that is not
                                        // playing now is marked STOPPED.
                                        changed = true;
                                    }

                                }
                            }

                            // if we're playing this track
                            if (isPlayingThisPlaylist && isPlayingThisTrack) {
                                // if the audio service is playing
                                if (activity.audioService.isPlaying()) {
                                    // if we're streaming
                                    if (activity.audioService.isStreaming()) {
                                        // The playing track's record follows the service:
                                        // STREAMING or PLAYING while playing, PAUSED while paused.
                                        // Any other service state leaves the record as it is.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                // else if the audio service is paused
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }

                            }
                        }

                    }

                }
                else {
                    // start parsing playlist
                    int track = 0;
                    // Without a service, only permanent and downloaded records are reconciled, and
                    // playback states are left unchanged.
                    int count = activity.playlist.size();
                    // for each track in the playlist
                    for (; track < count; ++track) {
                        // cancel if task was asked to stop
                        if (isCancelled()) {
                            break;
                        }

                        // get item at this index
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;

                            // if the file is in the cache database
                            if (activity.audioCacheService.hasItem(uri)) {
                                // get state
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // if this is a permanent cache record
                                if (cacheItem.complete) {
                                    // if the permanent file is missing
                                    if ((!keepFiles) || (!activity.cachedFileExists(cacheItem.fileName))) {
                                        // delete the file record
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // if the file download has completed
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // if the file exists on external storage
                                        if ((keepFiles) && (activity.cachedFileExists(cacheItem.fileName))) {
                                            // make it permanent
                                            activity.audioCacheService.setComplete(uri, true);
                                        }
                                        else {
                                            // clear cached data for the file
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }

                        }
                    }
                }
            }

            // return change field
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            // if we didn't get cancelled and something changed and the list view is not null
            if ((!isCancelled()) && changed && (activity.recyclerView != null)) {
                // refresh the list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // The list redraws only when the task was not cancelled and some record
                    // changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * False without a cache service or for a null or empty name. Otherwise it checks the path the
     * cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the item to SetRingtoneService after checks in this order: external storage mounted, a
     * playlist present, a valid index, not a live stream, and phone service for the ringtone type
     * only. Each failed check shows a toast and returns.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // if external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // if we have an active playlist
            if (playlist != null) {
                // get item at the specified index
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // we can't set streaming audio as the default ringtone
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // we don't want to set the ringtone on devices without phone service
                    if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Notification and alarm sounds are still allowed on devices without phone
                        // service.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // run the "Set Ringtone" service
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    // set parameters to the service
                    setRingtoneIntent.putExtra("com.beltetra.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.beltetra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.beltetra.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    // start service
                    startService(setRingtoneIntent);

                }
                else {
                    // error - could not get item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                // error - playlist is null
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            // error - external storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Only the three RingtoneManager types used in this activity are accepted. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Looks up the time view on first use and caches it. onStop does not clear this cache.
     */
    private void setTimeText(String time) {
        // if current time view is null
        if (currentTimeView == null) {
            // get current time view
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        // if time view exists
        if (currentTimeView != null) {
            // display formatted time text
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the Stopped check
     * always see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // if track title view is null
        if (trackTitleView == null) {
            // get track title view
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        // if track title view exists
        if (trackTitleView != null) {
            // set now playing text
            trackTitleView.setText(title);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the service from the binder's reference and points it at the shared audio cache file
     * and this playlist's cache file. serviceReference.get() must return the service here, since
     * it is used at once.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio230801_cache.dat");

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Once the bind completes, this adopts or seeds the service's playlist. It then runs any
     * auto-play that onCreate or refreshPlaylistView could not do while the service was unbound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding stays set here. Only onStop clears both flags, and onStart checks
            // both before binding again.
            serviceBound = true;
            // sync UI with audio service in case it's already playing
            syncPlaybackUi();
            // if audio service is playing this playlist and paused
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // start blinking
                if (blinker != null) {
                    blinker.start();
                }
            }
            // if playlist and audio service are not null
            if ((playlist != null) && (audioService != null)) {
                // get audio service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // if audio service playlist exists and has one or more tracks
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // if audio service playlist and current playlist match
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // sync playing track
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // get adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // tell adapter to use specified playlist
                        if (adapter != null) {
                            // The screen adopts the service's compatible playlist instance, so
                            // both share one current position. The adapter is switched too,
                            // otherwise it would keep drawing the replaced object.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // reset the audio service
                    audioService.setPlaylist(playlist);
                    // Reached only when the service has no playlist or an empty one. A non-empty,
                    // incompatible playlist in the service is left in place.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // if a desired autoplay track was specified
                if (Radio230801.this.autoPlayTrack >= 0) {
                    // An explicit AutoPlayTrack from the intent takes priority over auto-playing
                    // track 0. Both flags are cleared so a later rebind does not start playback
                    // again. Unlike refreshPlaylistView, this path does not check whether the
                    // service is already busy.
                    playTrack(Radio230801.this.autoPlayTrack);
                    Radio230801.this.autoPlayTrack = -1;
                    Radio230801.this.needsAutoPlay = false;
                }
                else if (Radio230801.this.needsAutoPlay) {
                    // Playback already running, or paused on this same playlist, is not
                    // interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    Radio230801.this.needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist to trackIndex and asks the service to play it. The index moves even when
     * the adapter has no item there or no service is bound; in that case nothing plays.
     */
    private void playTrack(int trackIndex) {
        // move the playlist to the requested track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // get adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // get track item at specified position
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {

            if (audioService != null) {
                // set up service parameters
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // attempt to start playback immediately
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.beltetra.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Forces the next syncPlaybackUi to look up the title view and rewrite the title
                // for the new track.
                trackTitleView = null;
                // if service is not already bound
                if (!serviceBound) {
                    // bind to the service
                    serviceBinding = true;
                    // If the connection is gone, the service is bound again with the play intent,
                    // and onServiceConnected then resyncs the UI.
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // sync UI with audio service
                    syncPlaybackUi();
                }

            }

        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object. It is then persisted as PLAYLIST_MODE in the shared AudioActivity preferences, and
     * commit() writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeText) {
        // if playlist is not null
        if (playlist != null) {
            // set playlist to the specified mode
            playlist.shuffleMode = mode;
        }
        // get audio service playlist
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // if audio service playlist is not null
        if (audioServicePlaylist != null) {
            // set playlist to the specified mode
            audioServicePlaylist.shuffleMode = mode;
        }
        // save new state
        SharedPreferences settings = getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // create editor
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // set properties
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit all properties
                editor.commit();
            }
        }
        // A null or empty modeText, as the options menu passes, shows no toast.
        if ((modeText != null) && (modeText.length() > 0)) {
            showToast(modeText);
        }
    }

    /**
     * Works like setShuffleMode, except that the service applies the repeat mode itself. The mode
     * is persisted as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
        if (audioService != null) {
            // set audio service to the specified mode
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save new state
        SharedPreferences settings = getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // create editor
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // set properties
                editor.putString("REPEAT_MODE", mode.name());
                // commit all properties
                editor.commit();
            }
        }
        if ((modeText != null) && (modeText.length() > 0)) {
            showToast(modeText);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }

    /**
     * Installs or updates the list adapter, restores the saved scroll position and runs any
     * pending auto-play. Auto-play needs both a playlist and a bound service. Without the service,
     * the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        // if list view is null
        if (recyclerView == null) {
            return;
        }
        // if the list view doesn't have an adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once. Later calls only swap its playlist, so the RecyclerView
            // keeps the same adapter instance.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230801));
        } else {
            // get adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // if adapter is not null
            if (adapter != null) {
                // tell adapter to use specified playlist
                adapter.setPlaylist(playlist);
            }
        }

        // get preferences
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // get preferences
            int listIndex = settings.getInt("listIndex", 0);
            // restore list position
            if (layoutManager != null) {
                // listIndex is written by savePosition and defaults to 0 when nothing was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // if playlist and audio service are not null
        if ((playlist != null) && (audioService != null)) {
            // if a desired autoplay track was specified
            if (autoPlayTrack >= 0) {
                // Auto-play never interrupts the service while it plays, or while it is paused on
                // this same playlist. It starts only when the service is stopped, or paused on
                // another list.
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was started, so the requested track is tried at most
                // once here.
                autoPlayTrack = -1;
            }
            else if (needsAutoPlay) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // if audio service is not playing this playlist and we want to auto-play
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so return before needsAutoPlay is touched.
                return;
            }
            // Reached after either branch, so an explicit track request also consumes
            // needsAutoPlay.
            needsAutoPlay = false;
        }

    }

    /**
     * Stores the first fully visible row as listIndex, together with the playlist's playback state
     * and current index. When no row is fully visible, the -1 from the layout manager is stored as
     * 0.
     */
    private void savePosition() {
        // if list view is not null
        if (layoutManager != null) {
            // get first item in view
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1) {
                firstItemIndex = 0;
            }
            // get preferences
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // create editor
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // set properties
                    editor.putInt("listIndex", firstItemIndex);
                    // save playlist state and position
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists.
                        // Its playerState must be non-null for name().
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit all properties
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service or the playlist is missing. Otherwise the playlists are compared with
     * isSamePlaylist, not by instance.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the playlist manager to expand this playlist from the resource arrays. The skeleton
     * playlist goes over through the static setCurrentPlaylist before the intent is sent. The
     * result arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING makes the manager also write
     * Radio230801_playlist.json.
     */
    private void loadPlaylist() {
        // start playlist manager service
        Intent intent = new Intent("com.beltetra.Radio230801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230801_PlaylistManager.class);
        // create playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // set playlist path
        expander.path = "Radio230801/radio_playlist_792495_516441_230801";
        // set loading mode
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // set playlist shuffle mode
        expander.shuffleMode = getPlaylistMode();
        // set repeat mode
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // set activity name
        expander.id = getClass().getName();
        // instantiate playlist from playlist expander
        Playlist playlist = expander.build();
        // send current playlist to service
        Radio230801_PlaylistManager.setCurrentPlaylist(playlist);
        // set resource IDs
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230801_track_files);
        intent.putExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230801_track_titles);
        intent.putExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230801_track_descriptions);
        intent.putExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230801_track_types);
        // set playlist flat file filename
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230801_playlist.json");
        // save the playlist on ready
        intent.putExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh spinner shows from here until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        startService(intent);
        // show refresh action
        showRefreshAction();
    }

    private void savePlaylist() {
        // start playlist manager service
        Intent serviceIntent = new Intent("com.beltetra.Radio230801.PlaylistManager.action.SAVE", null, this, Radio230801_PlaylistManager.class);
        serviceIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230801_playlist.json");
        // send current playlist object to service
        Radio230801_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist is handed over before the service starts, so the SAVE request finds it when
        // handled.
        startService(serviceIntent);
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        // system settings need an explicit grant on Marshmallow and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * If the refresh menu item does not exist yet, refreshInProgress stays true and
     * onCreateOptionsMenu shows the progress once the menu is built. Once the progress is shown,
     * the flag is cleared.
     */
    private void showRefreshAction() {
        // if the menu item isn't ready yet, show progress once it is
        boolean indeterminate = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            indeterminate = false;
        }
        refreshInProgress = indeterminate;
    }

    /**
     * Always clears refreshInProgress, so a deferred spinner will not appear when the menu is
     * built later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the controls in line with the service when it plays this playlist. Does nothing if
     * the service is unbound or busy with another playlist. While playing, it schedules
     * progressRunnable after 1000 ms through the time view; if that view cannot be found, no ticks
     * start.
     */
    private void syncPlaybackUi() {
        if (audioService == null) {
            return;
        }
        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
        // if we're not playing this playlist
        if (!isPlayingThisPlaylist) {
            return;
        }
        // if the audio service has a track
        if (audioService.hasCurrentTrack()) {
            // update now playing text
            if (trackTitleView == null) {
                // The title is written only when no title view is cached yet. onStop and playTrack
                // clear that cache, so the title is rewritten after each start or track request,
                // and broadcasts keep it current in between.
                setTrackTitle(audioService.getNowPlayingText());
            }
            // get current time
            int position = audioService.getPosition();
            // if time is invalid
            if (position == -1) {
                // display zero time index
                setTimeText("0:00");
            }
            else {
                // format playback position
                String time = TimeFormatter.format(position);
                // update time text
                setTimeText(time);
            }
            // if we're playing (not paused)
            if (audioService.isPlaying()) {
                // if time view is not null
                if (currentTimeView != null) {
                    // use a timer to update the progress periodically
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
        // else the audio service has no track
        else {
            // display zero time index
            setTimeText("0:00");
        }

        // update controls
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    /**
     * Tints play, pause and stop, and colours the title and time text. -1 takes the text colour
     * from the toolbar theme. If that theme attribute is 0, statusColor keeps its previous value.
     */
    private void applyToolbarColors(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            // use the toolbar theme's text color
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                statusColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            statusColor = swatchBodyTextColor;
        }
        controlsColor = statusColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlsColor = ThemeUtils.getIconTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), statusColor);
        }

        // get the play, pause, and stop buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(statusColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(statusColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Builds "title (artist, album, credit)" from whichever credit fields are non-empty, appends
     * the URI for remote items and wraps the result in listening_to. Title "Song" with artist "A"
     * and credit "C" gives "Song (A, C)". With only album "B" it gives "Song (B)", and with no
     * credits just "Song". Without a title, the URI alone is used.
     */
    private String describeItem(AudioItem item) {
        String nowPlayingText = "";
        // if the item is valid
        if (item != null) {
            // if the item has a title
            if ((item.title != null) && (item.title.length() > 0)) {
                // get credit fields
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                String contributors = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    contributors = item.title + " ";
                    contributors += "(";
                    if (hasArtist) {
                        contributors += artist;
                        if (hasAlbum) {
                            contributors += ", " + album;
                        }
                        if (hasYear) {
                            contributors += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            contributors += album;
                            if (hasYear) {
                                contributors += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                contributors += year;
                            }
                        }
                    }
                    contributors += ")";
                }
                nowPlayingText = contributors;
                // if the item's URI is shared too
                if (item.isRemote()) {
                    // if text exists
                    if (nowPlayingText.length() > 0) {
                        // append a space before the URI
                        nowPlayingText += " ";
                    }
                    // append the URI
                    nowPlayingText += item.uri;
                }
            }
            // else the item has no title
            else {
                // if the item has a URI
                if (item.uri != null && item.uri.length() > 0) {
                    // use URI as description
                    nowPlayingText = item.uri;
                }
            }
        }
        // wrap description
        return getString(R.string.listening_to, nowPlayingText);
    }

}
