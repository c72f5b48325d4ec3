/*
 * Shows one playlist of radio streams and audio tracks and controls its playback through a bound
 * AudioService, sending each command as a start intent marked with player type 3. The playlist is
 * either built directly from string-array resources or, when expandable, loaded, expanded and
 * saved by Radio230802_PlaylistManager, which returns it through its static current-playlist slot
 * plus a local broadcast. onStart binds the service and registers receivers, and onStop undoes
 * both. The connection callback reconciles the activity's playlist with the service's before any
 * pending auto-play. Context-menu actions cover track info, sharing, cache downloads and setting
 * sounds behind permission checks.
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

public class Radio230802 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * <p>Helper for determining whether the parent activity is reachable.</p>
     */
    private static AndromoActivity.AndromoActivityHelper reachabilityChecker = new AndromoActivity.AndromoActivityHelper();
    /**
     * Toolbar background color taken from onToolbarSwatchReady and painted behind the music
     * controls; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * -1 means the accent color has not been looked up yet; onCreate resolves it once, and it is
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int appColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It can be replaced by the service's equal instance on connect,
     * or by a freshly loaded or expanded one from the playlist manager, so code re-reads this
     * field rather than keeping a copy.
     */
    private Playlist playlist;
    private AudioCacheManager cacheLoader;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Running track-info task. Listener callbacks act only while this is non-null, so clearing it
     * (on cancel, in onDestroy or in showTrackInfo) makes any later result be ignored.
     */
    MetadataTask infoTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner then. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Refresh menu item, or null while the menu is not built or after needRefresh removed the
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action stays in the options menu; it becomes true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Sound-setting request waiting for a permission result; -1 in both fields means none. The
     * code (1 ringtone, 2 notification, 3 alarm) also serves as the permission request code.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SeekBar progressBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so successive mode messages update it instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Track whose info is being fetched for dialog 3; it is saved in the instance state, and its
     * presence on restore marks track info as being restored.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Scroll offset of the track-info dialog, captured on save and reapplied when dialog 2 is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text dialog 2 shows; a null or empty value hides that
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose info request reported an error; a new request for the same
     * URI skips the fetch. It is written from a task callback, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; its OK button and cancel clear it, and onSaveInstanceState
     * stores it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private int textColor = -536870913;
    private int contrastColor = -536870913;
    // serviceStarting is set while a bind to the audio service is pending, so it is not requested twice
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Bound cache service, or null; cache actions fall back to start intents to AudioCacheService
     * while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Bound audio service, or null before the connection and after onDestroy; every use checks it
     * first.
     */
    private AudioService audioService;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing so it survives
     * recreation and can be compared against the no-track string.
     */
    private String statusText;
    /**
     * Created while the activity is constructed, so its posts run on the main thread; task
     * callbacks use it to reach dialog code.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; the first of the
     * service connection or updateList that has both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch not opened from the notification; asks for track 0 to play unless the
     * service is already busy with this playlist.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    /**
     * Whether the track resources describe a playlist the manager must load or expand, rather than
     * one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Context-menu switches; with these values the ringtone, notification and alarm entries are
     * not added, while track info and share are.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareOption = true;
    /**
     * Visibility phase of the time view while paused; each blink tick flips it.
     */
    private boolean blinkOn = false;

    /**
     * Receives the audio service binding requested in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's reference; every later use checks it for null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist restarts the time blink that onStop halted.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service holds a non-empty playlist equal to ours, the activity adopts the
            // service's instance so both share one current index and state. If the service has
            // none or an empty one, ours is handed over. A non-empty different playlist is left in
            // the service untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so ours becomes its playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launch intent wins and plays whatever the
                // service is doing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Playback already running, or paused on this same playlist, is not interrupted.
                if (autoPlayPending) {
                    // && binds tighter than ||, so a stopped service always starts track 0, while
                    // a paused one does so only when it holds another playlist; the flag is
                    // cleared in every case so the check runs once.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset, so the next onStart binds again.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared "audio_cache.dat" store, then asks for this screen's own cache
            // file to be loaded.
            cacheService.switchCache("audio_cache.dat");
            cacheService.requestLoad("Radio230802_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The loader reference is dropped together with the bound flag; cacheService itself
            // keeps its last value.
            cacheBound = false;
            cacheLoader = null;
        }

    };

    /**
     * Each tick flips the time view between visible and invisible, giving the paused blink; it
     * does nothing until setTimeText has looked the view up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second: it reposts itself 1000 ms later only while the
     * service reports playing, so the loop ends on its own after pause or stop. A position of -1
     * shows "0:00". Without a seek bar it reposts through the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Only request 50 is handled here; it continues or discards the sound request stored by
     * requestWriteSettingsPermission. Every code, 50 included, still reaches the superclass
     * afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // return from intent to allow user to change write_settings permission
            if (canWriteSettings()) {
                // permission granted; if we have a pending request, we can do it now
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // no permission; clear the data
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230802_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Routes control-bar and indicator clicks by view id. Play, pause and stop do nothing until
     * the service is bound, while previous and next fall back to moving the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist first so the index refers to it; with no
                    // playlist the index defaults to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    String analyticsAction = audioService.getPlayAction();
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    Intent intent = new Intent(analyticsAction, null, this, audioService.getClass());
                    intent.putExtra("com.beltetra.extra.TRACK_INDEX", index);
                    intent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String analyticsAction = audioService.getPauseAction();
                    Intent intent = new Intent(analyticsAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String analyticsAction = audioService.getStopAction();
                    Intent intent = new Intent(analyticsAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With our playlist active in the service, the service changes tracks; otherwise
                // only the local current index moves and the list redraws to show the new
                // selection.
                if (isPlaylistActive()) {
                    String analyticsAction = audioService.getPreviousAction();
                    Intent intent = new Intent(analyticsAction, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    String analyticsAction = audioService.getNextAction();
                    Intent intent = new Intent(analyticsAction, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first tap asks for single-track repeat;
                // each tap moves one step round the three-mode cycle.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // once --> repeat one
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // repeat one --> repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // repeat all --> once
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Sets up controls and the list, restores dialog and status state, records auto-play requests,
     * then either builds the playlist from resources or asks the playlist manager for the saved
     * one. Playback itself waits for the service connection or updateList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the service and the playlist manager are registered through this
        // in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230802_activity_title);

        // The control bar is a ViewStub filled with the radio controls layout;
        // setInflatedId(NO_ID) keeps the stub from assigning an id to the inflated root. If
        // inflation returns nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            int playerLayout = R.layout.radio_controls;
            musicControls.setLayoutResource(playerLayout);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button missing from the layout is skipped; the found ones route clicks to onClick,
        // which dispatches by view id.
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

        // The list view is required: later methods such as playTrack and the receivers call
        // recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is resolved once; a value already set is kept.
        if (appColor == -1) {
            appColor = AppUtils.getAccentColor(this);
        }

        // recover state, if we can; this is needed if activity is restarted while
        // the service continues to run
        boolean showingTrackInfoState;
        // A non-null bundle means recreation. showingTrackInfoState starts from the saved flag and
        // also turns true when a track-info fetch was in flight, which selects maxAge 0 for the
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingTrackInfoState = true;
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
                // The saved status text is pushed back to the title view right away.
                setTitleText(statusText);
            }
            // Spinner and menu flags are restored so the recreated options menu matches the old
            // one.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoState = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so rotating the screen does not
            // restart playback; on recreation it is forced to -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // if we don't have saved state this is first-time and we want to play immediately,
        // unless the activity was opened from the notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // With no load already running, expandable playlists are requested from the manager and
        // arrive later through PlaylistManagerReceiver, while others are built here synchronously
        // and shown at once.
        if (!Radio230802_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230802_track_types, R.array.Radio230802_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // load the saved playlist file; it is accepted if younger than a day, unless track info is being restored
                long maxAge = (showingTrackInfo || showingTrackInfoState) ? 0 : (1000 * 60 * 60 * 24);
                // maxAge is 86,400,000 ms (1000×60×60×24) normally and 0 while track info is
                // restored; the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
                // which makes the receiver start an expansion.
                Intent loadIntent = new Intent("com.beltetra.Radio230802.PlaylistManager.action.LOAD", null, this, Radio230802_PlaylistManager.class);
                loadIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230802_playlist.json");
                loadIntent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable playlists are assembled from four parallel string arrays (files,
                // titles, descriptions, types) under the fixed asset path, with shuffle from
                // getPlaylistMode and repeat off; the class name is used as playlist id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio230802/radio_playlist_792495_516441_230802";
                builder = builder.addTracks(this, R.array.Radio230802_track_files,
                                             R.array.Radio230802_track_titles,
                                             R.array.Radio230802_track_descriptions,
                                             R.array.Radio230802_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        } else {
            // A load was already running when the activity was created; on a fresh start the
            // expandable flags are recomputed here, while on recreation they came from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio230802_track_types, R.array.Radio230802_track_files);
            }

            // Expansion in progress: the spinner starts now, or as soon as the menu exists.
            if (Radio230802_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get and record screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the gathered track info; dialog 3 is an indeterminate progress dialog whose
     * preparation starts the info fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position; it is replaced each time dialog 2 is created.
                trackInfoView = factory.inflate(com.beltetra.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(com.beltetra.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and clears its
                        // bookkeeping; removeDialog discards the managed dialog so it is not
                        // restored later.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * needRefresh decides whether the refresh item survives; a spinner requested before the menu
     * existed (progressWhenReady) starts once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.beltetra.R.menu.radio_list_options_menu, menu);
        // With showShareOption the share item is forced into the toolbar with the share icon;
        // without it the item is removed.
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(com.beltetra.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.beltetra.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.beltetra.R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled are consumed here; the rest fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // This screen has no current-track jump; the item only reports that.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so updateList can scroll back once
                // the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    String analyticsAction = audioService.getStopAction();
                    Intent intent = new Intent(analyticsAction, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text: with a current track in the service, its now-playing text (unless it is
            // the no-track placeholder) plus the URI for remote items, e.g. "Jazz" with remote URI
            // "u" gives the listening_to line for "Jazz", a space, then "u". Otherwise the local
            // selection is used, and as a last resort the app name.
            case com.beltetra.R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(com.beltetra.R.string.no_track))) {
                        nowPlaying = getString(com.beltetra.R.string.listening_to, playingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText already wraps the text in the listening_to string.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(com.beltetra.R.string.listening_to, AppUtils.getAppName(this, appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * For dialog 2 this fills each section from the trackInfo* fields; for dialog 3 it starts the
     * fetch that will later replace the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String title = "";
                TextView titleView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to a "no title" string instead of hiding; every
                    // other section hides its heading, divider and text when its value is null or
                    // empty.
                    if ((trackInfoTitle != null) && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(com.beltetra.R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View trackHeading = trackInfoView.findViewById(com.beltetra.R.id.artist_heading);
                View trackLine = trackInfoView.findViewById(com.beltetra.R.id.artist_line);
                TextView trackView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.artist_text);
                if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackView != null) {
                        trackView.setText(trackInfoArtist);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                trackHeading = trackInfoView.findViewById(com.beltetra.R.id.album_heading);
                trackLine = trackInfoView.findViewById(com.beltetra.R.id.album_line);
                trackView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.album_text);
                if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackView != null) {
                        trackView.setText(trackInfoAlbum);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                trackHeading = trackInfoView.findViewById(com.beltetra.R.id.year_heading);
                trackLine = trackInfoView.findViewById(com.beltetra.R.id.year_line);
                trackView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.year_text);
                if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackView != null) {
                        trackView.setText(trackInfoYear);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                trackHeading = trackInfoView.findViewById(com.beltetra.R.id.shoutcast_heading);
                trackLine = trackInfoView.findViewById(com.beltetra.R.id.shoutcast_line);
                trackView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackView != null) {
                        trackView.setText(trackInfoShoutcast);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                trackHeading = trackInfoView.findViewById(com.beltetra.R.id.description_heading);
                trackLine = trackInfoView.findViewById(com.beltetra.R.id.description_line);
                trackView = (TextView) trackInfoView.findViewById(com.beltetra.R.id.description_text);
                if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackView != null) {
                        trackView.setText(trackInfoDescription);
                        trackView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // description text.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(com.beltetra.R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item's kind selects how info is gathered: live streams query stream info, assets
            // are read through an asset file descriptor, and other items go through MetadataLoader
            // by URI. With no item the progress dialog is just removed.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI whose last fetch reported an error is not fetched again; the dialog
                    // shows with empty stream info instead.
                    boolean newHtml = differsFromLastHtml(item.uri);
                    if (newHtml) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                // The infoTask check drops results that arrive after cancellation.
                                if (infoTask != null) {
                                    showTrackInfo(item, streamInfo);
                                }
                            }

                            @Override
                            public final void onError(String html, int code) {
                                if (infoTask != null) {
                                    // Recording the URI makes the next request for it skip the
                                    // network fetch.
                                    lastBadHtml = item.uri;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }
                gettingTrackInfoItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public final void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                        // Bookkeeping is cleared before posting so a second callback is ignored;
                        // the dialog swap is posted to the main thread.
                        if (infoTask != null) {
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // An empty tag title falls back to the playlist title; the
                                        // stream section is blanked and the description comes from
                                        // the playlist item.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset name: folder "tracks" with URI
                        // "a.mp3" opens "tracks/a.mp3", and a null or empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataLoader task = new MetadataLoader(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No item to query: the progress dialog is removed on the main thread.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1–3 match the sound type stored by setSoundWithPermission; a grant starts
     * SetRingtoneService for the stored track. The pending request is cleared afterwards whatever
     * the outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads refresh on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The dialog scroll is captured only
     * while dialog 2 is showing; otherwise the key is omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.beltetra.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service unless it is bound or a bind is pending, registers the three local
     * receivers once each, then refreshes the controls if the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Player type 3 rides on the bind intent; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent intent = new Intent("com.beltetra.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field doubles as a registered flag: onStop unregisters and nulls it, so
        // the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltetra.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beltetra.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltetra.Radio230802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.beltetra.Radio230802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.beltetra.Radio230802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.beltetra.Radio230802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.beltetra.Radio230802.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // get playback state from service
        updatePlaybackUi();
    }

    /**
     * Reverses onStart: stops the blink, saves an expandable playlist, cancels cache sync,
     * unbinds, unregisters the receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        blinker.stop();

        // Expandable playlists are written back on every stop unless the manager is already
        // saving.
        if (playlistExpandable && !Radio230802_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding covers a pending bind as well as a completed one, and both flags reset so
        // onStart binds afresh.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling titleView makes the next updatePlaybackUi rewrite the title from the service;
        // the seek bar is looked up again only when a Stopped state arrives.
        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the text
     * color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache state of the playlist items in line with the files on disk
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads; it must be assigned before
         * execute, since every step dereferences it.
         */
        Radio230802 host;

        /**
         * Walks every playlist item and corrects its cache record: completed entries whose file is
         * gone lose completion, DOWNLOADED entries become complete or reset to NONE, and playback
         * marks on items that are not playing become STOPPED. Returns whether anything changed, so
         * onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            if (host.playlist != null && host.cacheService != null) {
                boolean canCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean isPlaylistActive = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaylistActive ?
                            host.audioService.getCurrentItem() : AudioItem.empty());
                    int count = host.playlist.size();
                    item_loop:
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked per item, so onStop's cancel ends the walk
                        // early.
                        if (isCancelled()) {
                            break item_loop;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (host.cacheService.hasItem(id)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(id);
                                if (cacheItem.complete) {
                                    // With caching disabled no file counts as present, so the next
                                    // sync clears every completion flag.
                                    boolean hasCompletedFile = (canCache && isCachedFile(host, cacheItem.fileName));
                                    if (!hasCompletedFile) {
                                        host.cacheService.setComplete(id, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCompletedFile = (canCache && isCachedFile(host, cacheItem.fileName));
                                    if (hasCompletedFile) {
                                        host.cacheService.setComplete(id, true);
                                    } else {
                                        host.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items that are downloadable and not live streams start
                                // downloading when auto-download is on.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // download if in queue and auto-download is on
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark survives only on the service's
                                    // current item of our active playlist.
                                    if (!isPlaylistActive || !isCurrentItem) {
                                        host.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The current item's mark follows the live state: playing while
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED, and stopped leaves the mark as it is.
                            if (isPlaylistActive) {
                                if (isCurrentItem) {
                                    if (host.audioService.isPlaying()) {
                                        if (host.audioService.isStreaming()) {
                                            host.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                            needUpdate = true;
                                        } else {
                                            host.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                            needUpdate = true;
                                        }
                                    } else if (host.audioService.isPaused()) {
                                        host.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only file-completion records are reconciled; playback
                    // marks stay as they are.
                    int count = host.playlist.size();
                    item_loop:
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break item_loop;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (host.cacheService.hasItem(id)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(id);
                                if (cacheItem.complete) {
                                    boolean hasCompletedFile = (canCache && isCachedFile(host, cacheItem.fileName));
                                    if (!hasCompletedFile) {
                                        host.cacheService.setComplete(id, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCompletedFile = (canCache && isCachedFile(host, cacheItem.fileName));
                                    if (hasCompletedFile) {
                                        host.cacheService.setComplete(id, true);
                                    } else {
                                        host.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }
            return (new Boolean(needUpdate));
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the walk changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // neither broadcast triggers any visible reaction
            if (!"com.beltetra.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beltetra.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the activity's, with
     * repeat reset to OFF and shuffle kept; a missing saved playlist triggers expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltetra.Radio230802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service receives
                // the new one outright if it had none or held the old one.
                boolean serviceHasThisPlaylist = (Radio230802.this.audioService != null &&
                        ((Radio230802.this.audioService.getPlaylist() == null ||
                                Radio230802.this.audioService.getPlaylist().isSamePlaylist(Radio230802.this.playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the shuffle mode comes from the outgoing
                // playlist, else the service, else SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = Radio230802.this.getPlaylistMode();
                Playlist playlist = Radio230802_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio230802.this.playlist = playlist;
                    Radio230802.this.playlist.repeatMode = repeatMode;
                    Radio230802.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // playlist when both are the same playlist.
                    Radio230802.this.syncServicePlaylist(Radio230802.this.playlist);
                    Radio230802.this.updateList();
                    // A freshly loaded playlist is written back at once; expansions instead ask
                    // the manager to save through the SAVE_AFTER_EXPANDING extra.
                    Radio230802.this.savePlaylist();
                    if (serviceHasThisPlaylist) {
                        Radio230802.this.audioService.setPlaylist(Radio230802.this.playlist);
                        Radio230802.this.audioService.playerType = 3;
                    }
                    Radio230802.this.updatePlaybackUi();
                    // If the service is paused on this playlist, the blink resumes.
                    if (Radio230802.this.audioService != null && Radio230802.this.isPlaylistActive()
                            && Radio230802.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio230802.this.blinker != null) {
                            Radio230802.this.blinker.start();
                        }
                    }
                }
                return;
            }
            // No usable saved playlist: build it from resources through expansion.
            if ("com.beltetra.Radio230802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio230802.this.expandPlaylist();
                return;
            }
            if ("com.beltetra.Radio230802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasThisPlaylist = (Radio230802.this.audioService != null &&
                        ((Radio230802.this.audioService.getPlaylist() == null ||
                                Radio230802.this.audioService.getPlaylist().isSamePlaylist(Radio230802.this.playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio230802.this.getPlaylistMode();
                Playlist playlist = Radio230802_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio230802.this.playlist = playlist;
                    Radio230802.this.playlist.repeatMode = repeatMode;
                    Radio230802.this.playlist.shuffleMode = shuffleMode;
                    Radio230802.this.syncServicePlaylist(Radio230802.this.playlist);
                    Radio230802.this.updateList();
                    if (serviceHasThisPlaylist) {
                        Radio230802.this.audioService.setPlaylist(Radio230802.this.playlist);
                        Radio230802.this.audioService.playerType = 3;
                    }
                }
                Radio230802.this.stopRefreshAnimation();
                return;
            }
            // Saved broadcasts need no reaction; for errors only ERROR_EXPANDING matters and stops
            // the spinner. The STATUS extra must name a PlaylistStatus constant.
            if (!"com.beltetra.Radio230802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.beltetra.Radio230802.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.beltetra.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Radio230802.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Turns audio service broadcasts into control updates; every broadcast is ignored while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                // our playlist isn't selected in the audio service
                return;
            }
            if ("com.beltetra.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.beltetra.extra.STATE");
                intent.getIntExtra("com.beltetra.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // throws for anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets progress and time, shows play, ends the blink with the time
                    // visible, and blanks the title unless it already shows the no-track text.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Preparing shows the new now-playing text and the pause button with progress
                    // zeroed.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing resyncs the time and starts the one-second progress loop through
                    // updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows play and starts blinking the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beltetra.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek moves the bar and time at once instead of waiting for the next poll; a
                // missing position extra reads as 0.
                if (progressBar != null) {
                    int seekPos = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int pos = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty now-playing text becomes the no-track string.
                String nowPlaying = intent.getStringExtra("com.beltetra.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    // don't push this message if playback is stopped and there was something else there already
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.beltetra.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.beltetra.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it.
                String errorMessage = intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Readable sound type for toasts; any value other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Lower-cases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        String event = "Radio";
        return event.toLowerCase() + "_event";
    }

    /**
     * A file counts as cached only with the cache service bound, a non-empty name, and an existing
     * file at the path the service resolves for that name.
     */
    static boolean isCachedFile(Radio230802 radio, String path) {
        return radio.cacheService != null && path != null && path.length() > 0
                && new File(radio.cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected in it.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // When the service holds the same playlist as a different instance, the service's current
        // item is located in the incoming one before handover. A service playlist unrelated to
        // ours ends the method without handing anything over; with no service playlist the new one
        // is simply set.
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.initialize();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service playlist's index is kept while it still points at the playing
                    // item, e.g. 4; otherwise the playing item is searched by item and then by
                    // URI, and a result of -1 leaves the incoming index unchanged.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                // see if this track is here under a different name
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the incoming playlist so
                // savePlaybackState stores it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist and stores its name under
     * PLAYLIST_MODE; commit writes before returning. A toast appears only for a non-empty message,
     * so menu selections change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode and the name is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Message dialog with OK and Cancel buttons; cancelListener runs when the dialog is dismissed
     * without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Looks the time view up once and ignores the call when the layout has none.
     */
    private void setTimeText(final String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * statusText is updated even without a view, so the text is saved and can be compared later.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * -1 means take the text color from the toolbar theme; if the theme attribute is missing,
     * textColor keeps its previous value. The result tints play, pause and stop and colors the
     * title and time text; contrastColor is derived from the same theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        contrastColor = textColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            contrastColor = ThemeUtils.getIconTintColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        controlView = (ImageView) findViewById(R.id.stop);
        if (controlView != null) {
            controlView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the fetch bookkeeping first so any later callback is ignored, then on the main thread
     * swaps the progress dialog for the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream item: artist, album and year are blanked and the
     * description comes from the item. Stream info other than the StreamInfo.empty() object
     * (compared by reference) extends the title and adds a status block.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // Title "Station" with song "Song" gives "Station", two line separators, then
                // "Song"; an empty song title leaves just "Station".
                trackInfoTitle = item.title + eol + eol + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder description = new StringBuilder();

            // Non-zero status reads online, zero offline; the block then lists current and unique
            // listeners, peak, maximum and bitrate, one per line.
            description.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline));
            description.append(eol);
            description.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
            description.append(eol);
            description.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
            description.append(eol);
            description.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
            description.append(eol);
            description.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
            shoutcast = description.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URL other than the last failing one; a null URL counts as not different.
     */
    private boolean differsFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Puts a playlist skeleton (path, modes, id) in the manager's static slot, then starts EXPAND
     * with the string-array ids naming the tracks; the result returns as PLAYLIST_EXPANDED or
     * ERROR, and the spinner starts now.
     */
    private void expandPlaylist() {
        String analyticsAction = "com.beltetra.Radio230802.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(analyticsAction, null, getApplicationContext(), Radio230802_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio230802/radio_playlist_792495_516441_230802";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230802_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230802_track_files);
        intent.putExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230802_track_titles);
        intent.putExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230802_track_descriptions);
        intent.putExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230802_track_types);
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230802_playlist.json");
        // The expanded result is saved under the same file name the LOAD action reads.
        intent.putExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refresh list display, restoring last item that was viewable
     * at top of list.
     */
    private void updateList() {
        // Creates the adapter on the first call and afterwards just swaps its playlist, then
        // scrolls to the row savePlaybackState stored, 0 if none.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230802));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Auto-play here covers a playlist that arrives after the service: an explicit track
            // plays only if the service is stopped or paused on another playlist, otherwise track
            // 0 under the same test. Nothing is cleared unless both playlist and service exist.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Before Android 6.0 (M) there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            // older versions don't apply
            allowed = true;
        }
        return allowed;
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the list index and its group id the action, e.g. group 6 with id 3
     * means track info for row 3; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the request, then checks storage write permission: granted sets the sound at once,
     * denied with rationale shows a confirmation before the system prompt, otherwise the prompt
     * appears directly. requestCode doubles as the permission code, so the result lands in the
     * matching case of onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = listIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, since this runs later from the dialog.
                                ActivityCompat.requestPermissions(Radio230802.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings page for the package; returning
     * lands in onActivityResult with code 50, which resumes the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this package's entry on the settings page.
                        intent.setData(Uri.parse("package:com.beltetra"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Item id is the list index, group id the action: 1–3 set sounds, 4 shares, 6 opens track
     * info, 11–13 and 19 manage cached downloads, 14–18 control playback and progress. Unknown
     * groups go to the superclass; handled ones may show a toast afterwards.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        // An item id of -1 carries no list index.
        if (listIndex != -1) {
            boolean handled = true;
            boolean trackAnalytics = false;
            String text = null;
            int toastLength = Toast.LENGTH_LONG;
            Intent intent = null;
            switch (item.getGroupId()) {
                // Sound groups check write-settings first; without it the user is sent to the
                // settings page, with it the storage-permission step follows.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                // Sharing a row formats that row's item; a missing item or playlist shows an error
                // toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                toastLength = Toast.LENGTH_LONG;
                                text = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            toastLength = Toast.LENGTH_LONG;
                            text = getString(R.string.error_no_playlist);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info remembers the item and shows the progress dialog, whose preparation
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play: builds a PLAY intent for this row with playlist id, manager
                // prefix, title and a PendingIntent that reloads the saved playlist, then hands it
                // to the cache service to fire after downloading. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.beltetra.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.beltetra.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.beltetra.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.beltetra.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio230802_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.beltetra.extra.TITLE", title);
                            }
                            // Each PendingIntent gets its own code from RequestCodes.next(),
                            // keeping the two distinct from each other and from earlier ones.
                            Intent loadIntent = Radio230802_PlaylistManager.createLoadIntent(this, "Radio230802_playlist.json");
                            playIntent.putExtra("com.beltetra.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // A null PendingIntent is reported as failing to start the audio
                            // service.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent carries the URI, the auto-play flag and the
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.beltetra.extra.AUTOPLAY", true);
                                    intent.putExtra("com.beltetra.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                trackAnalytics = true;
                            } else {
                                toastLength = Toast.LENGTH_LONG;
                                text = getString(R.string.error_unable_to_start_audio_service);
                            }
                        }
                    }
                    break;
                // Download only, without auto-play.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.beltetra.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Resets a track's saved progress to 0; if it is the service's current track on
                // our playlist, the service releases it first. The list redraws only when progress
                // was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        boolean isSelectableTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex));
                        if (isSelectableTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releaseCurrentTrack();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(listIndex), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.beltetra.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both groups play the chosen row.
                case 14:
                case 15:
                    playTrack(listIndex);
                    trackAnalytics = true;
                    break;
                // Pause and stop act only when the row is the current track of our playlist in the
                // service.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSelectableTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex));
                        if (isSelectableTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String analyticsAction = audioService.getPauseAction();
                            intent = new Intent(analyticsAction, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSelectableTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex));
                        if (isSelectableTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String analyticsAction = audioService.getStopAction();
                            intent = new Intent(analyticsAction, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            if (!handled) {
                return super.onContextItemSelected(item);
            } else {
                if (text != null) {
                    Toast.makeText(this, text, toastLength).show();
                }
                if (trackAnalytics) {
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows a spinner in the refresh item; without the item yet, progressWhenReady defers it to
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * True only when the service is bound and holds a playlist equal to ours; broadcasts, buttons
     * and the blink depend on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Pause shows only when playing and our playlist is active; otherwise play shows, so a service
     * playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            showPause = isPlaylistActive();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing unless our playlist is active in the service.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is written only after the view reference was dropped (by onStop or
                    // playTrack), so a title set by broadcasts is not overwritten on every call.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                    // Starts the one-second position polling, which stops itself once playback
                    // stops.
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Marks the index current, hands the service this playlist and sends PLAY with the index. The
     * item is taken from the adapter, so nothing is sent when the adapter is missing or returns no
     * item.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(listIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String analyticsAction = audioService.getPlayAction();
            Intent intent = new Intent(analyticsAction, null, this, audioService.getClass());
            intent.putExtra("com.beltetra.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Dropping titleView makes updatePlaybackUi write the new now-playing title.
            titleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent and the
            // connection callback refreshes the controls.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Setting a sound needs mounted external storage, a playlist, a valid index, a non-stream item
     * and, for ringtones, telephony; each failure shows its own toast. The service receives the
     * item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int listIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Radio230802.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio230802.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio230802.this, SetRingtoneService.class);
                        intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.beltetra.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio230802.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio230802.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio230802.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share line: title plus bracketed details, then the URI for remote items, all
     * formatted into listening_to. Without a title the URI is used, and with neither the inserted
     * text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean includeArtist = (artist != null && artist.length() > 0);
                boolean includeAlbum = (album != null && album.length() > 0);
                boolean includeYear = (year != null && year.length() > 0);
                // Artist "A", album "B", year "1999" give "Song (A, B, 1999)"; album only gives
                // "Song (B)"; year only "Song (1999)"; artist and year "Song (A, 1999)".
                if (includeArtist || includeAlbum || includeYear) {
                    String details = title + " (";
                    if (includeArtist) {
                        details += artist;
                        if (includeAlbum) {
                            details += ", " + album;
                        }
                        if (includeYear) {
                            details += ", " + year;
                        }
                    } else if (!includeAlbum) {
                        if (includeYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (includeYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their URI after a space.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index, in the activity's private preferences; updateList reads
     * listIndex back. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot, then starts the SAVE action for
     * Radio230802_playlist.json; results return as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        String analyticsAction = "com.beltetra.Radio230802.PlaylistManager.action.SAVE";
        Intent intent = new Intent(analyticsAction, null, this, Radio230802_PlaylistManager.class);
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230802_playlist.json");
        // The slot is set first, so it already holds this playlist when the service is started.
        Radio230802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resolution order: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
}
