/*
 * Runs the radio screen: a RecyclerView list of stream and audio tracks with play, pause and stop
 * controls, a per-track context menu and a track info dialog. The playlist is either built at once
 * from four resource arrays or loaded and expanded by the Radio230803_PlaylistManager service.
 * That service's results come back as local broadcasts, which replace the playlist field and
 * re-sync it with AudioService. AudioService is bound in onStart and unbound in onStop; controls
 * and menu actions reach it as start-service intents, and its state, position and title broadcasts
 * drive the controls only while isPlaylistPlaying reports that the service holds this screen's
 * playlist. Ringtone, notification and alarm actions pass through a write-settings step and a
 * storage permission step, carrying the request code and playlist index in the pendingPermission
 * fields, and finish in SetRingtoneService.
 */
package com.beltetra;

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
 * Acts as its own click listener for the control buttons and as both listener types the playlist
 * adapter needs, which is why refreshListAdapter passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Radio230803
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.PlaylistItemListener,
PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable delegates to it with the
     * string "material".
     */
    private static AndromoActivity.AndromoActivityHelper activityHelper = new AndromoActivity.AndromoActivityHelper();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set just before each bindService call and cleared only in onStop, so it stays true after the
     * connection arrives. Together with serviceBound it decides whether onStop has a binding to
     * release.
     */
    private boolean serviceBindRequested = false;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is zeroed for each newly
     * fetched track, read back from the live view in onSaveInstanceState and reapplied by a posted
     * scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. setTrackInfo fills them for live streams and
     * the metadata listener in onPrepareDialog fills them for files. They travel through the
     * saved-state bundle, so a recreated activity can redraw the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is set by the track
     * info context action, cleared when a result or error arrives, and saved under
     * GettingTrackInfo; onCreate treats a restored one as an info request still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup for pendingTrackItem. Cancelling the progress dialog cancels it with
     * interruption, onDestroy does the same, and both drop the reference.
     */
    MetadataTask pendingMetadataTask;
    /**
     * Stream uri compared by isNewBadHtml. A live stream whose uri equals it gets an empty
     * StreamInfo at once instead of a StreamInfoTask request. Volatile, so a write on one thread
     * is seen by others; it is kept across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The playlist this screen shows. AudioService may hold a different object or a different
     * playlist. isSamePlaylist decides when the two count as one, and only then do controls,
     * broadcasts and blinking act on the service's playback.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expanding by the playlist manager. It enables the refresh
     * menu item through refreshActionNeeded, makes onStop save the playlist file and makes
     * onRestart refresh the ads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first of onServiceConnected
     * and refreshListAdapter to see both a playlist and a service consumes it, starting track 0
     * only if the service is stopped, or paused on another playlist.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that was made before onCreateOptionsMenu
     * created the refresh item. onCreateOptionsMenu applies it, and the flag is saved across
     * recreation.
     */
    private boolean progressActionPending;
    /**
     * True when the refresh menu item should exist; onCreateOptionsMenu removes the item when it
     * is false. The value is saved across recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * True while dialog 2 is meant to be on screen. onPrepareDialog fills the dialog only when it
     * is set, the OK button and cancel clear it, and onCreate reads the saved value to choose the
     * playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils. It is also passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Request code (1, 2 or 3) and playlist index of a ringtone, notification or alarm action that
     * is waiting for permission. Both are -1 when nothing waits, and both are set together, since
     * onActivityResult only resumes when neither is -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each message goes through the same Toast object with its
     * text replaced.
     */
    private Toast toast = null;
    /**
     * Views cached on first lookup. trackTitleView and seekBar are cleared in onStop. playTrackAt
     * also clears trackTitleView, so that updatePlaybackUi, which writes the title only when that
     * field is null, writes it again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starting colors for the toolbar controls, replaced by applyToolbarColors once onCreate
     * resolves the toolbar theme or a swatch arrives.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt uses it to
     * choose between refreshing the UI and binding with its play intent.
     */
    private boolean serviceBound = false;
    /**
     * Gates for the ringtone, notification, alarm and share context entries. Each is checked both
     * when the menu is built and when an entry is chosen. Only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share options item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;
    private int toolbarColor;
    /**
     * Phase of the paused-time blink, flipped on every timer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Background
     * lookups use it to bring dialog and toast work back onto that thread.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheManager seekTimer;
    /**
     * Cancelled and cleared in onStop; its result decides whether the list is redrawn.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Makes the elapsed-time text blink while playback of this playlist is paused. It is started
     * on Paused states and on reconnecting to a paused service. It is stopped on Preparing,
     * Playing and Stopped states, where the handlers also set the view back to VISIBLE, and in
     * onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTimeText, so ticks before that lookup
            // do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so ticks alternate: with blinkVisible
                // false the first tick hides the text and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second and shows it. It reposts itself only while
     * isPlaying is true, so a pause or stop ends the polling after one more tick; updatePlaybackUi
     * starts it again.
     */
    private Runnable seekRunnable = new Runnable(){

        @Override
        public final void run() {
            if (audioService != null) {
                int n;
                if (seekBar != null) {
                    n = audioService.getPosition();
                    // A position of -1 is shown as 0:00 rather than formatted.
                    if (n != -1) {
                        seekBar.setProgress(n);
                        Radio230803.this.setCurrentTimeText(TimeFormatter.format(n));
                    } else {
                        seekBar.setProgress(n);
                        Radio230803.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes on whichever view exists: the seek bar when one has been
                        // found, the time text otherwise.
                        seekBar.postDelayed(seekRunnable, 1000L);
                    }
                } else {
                    n = audioService.getPosition();
                    if (n != -1) {
                        Radio230803.this.setCurrentTimeText(TimeFormatter.format(n));
                    } else {
                        Radio230803.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(seekRunnable, 1000L);
                    }
                }
            }
        }
    };
    private int autoPlayTrack = -1;
    private String statusText;
    private int displayRotation = -1;
    /**
     * Adopts the bound AudioService. On connect it refreshes the controls, restarts the blink for
     * a paused session, reconciles the screen's playlist with the service's, and then runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is read from the binder's serviceReference; the checks below allow for
            // it being null.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            Radio230803.this.updatePlaybackUi();
            // blinkTimer was stopped in onStop, so a paused session found on rebinding needs its
            // blink restarted here.
            if (audioService != null && Radio230803.this.isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            // Reconciliation needs both a playlist and a service. Without a playlist, the
            // auto-play markers stay set for refreshListAdapter.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases follow. If the service holds the same non-empty playlist, this
                // screen switches to the service's object and so shows its live current index and
                // state. If the service has no playlist or an empty one, it receives this one. If
                // it holds a different playlist, that playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index is played here without looking at the service
                // state, and it also consumes autoPlayPending. Example: launched with
                // AutoPlayTrack 2, the connection starts track 2 even if another playlist is
                // playing, provided the adapter has a row 2.
                if (autoPlayTrack >= 0) {
                    Radio230803.this.playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Playback already running, or paused on this same playlist, is not
                    // interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        Radio230803.this.playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until a new
            // connection or onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheServiceBound;
    /**
     * Connection for AudioCacheService. On connect it switches the service to the audio_cache.dat
     * store and then asks it to load this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio230803_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            seekTimer = null;
        }
    };

    /**
     * Builds share text for one item: the title with whichever of artist, album and year is set in
     * parentheses, then the uri for remote items. Example: title Song, artist A, no album, year
     * 1999 gives "Song (A, 1999)". With no title the uri alone is used. With neither, the result
     * is empty and is not wrapped in listening_to, so callers can substitute the app name.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                // text is also extended here, but it is overwritten when the closing parenthesis
                // is added.
                String withDetails = text += " (";
                if (hasArtist) {
                    withDetails = withDetails + artist;
                    if (hasAlbum) {
                        withDetails = withDetails + ", " + album;
                    }
                    if (hasYear) {
                        withDetails = withDetails + ", " + year;
                    }
                } else if (hasAlbum) {
                    withDetails = withDetails + album;
                    if (hasYear) {
                        withDetails = withDetails + ", " + year;
                    }
                } else if (hasYear) {
                    withDetails = withDetails + year;
                }
                text = withDetails + ")";
            }
            // The title branch guarantees text is not empty, so remote items get a space before
            // the uri.
            if (audioItem.isRemote()) {
                text = text.length() > 0 ? text + " " + audioItem.uri : text + audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            text = audioItem.uri;
        }
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    /**
     * requestCode is 1, 2 or 3 for ringtone, notification or alarm. playlistIndex is the playlist
     * index. Both are kept in pendingPermissionRequest and pendingPermissionType until the
     * permission flow ends, and every ending path resets them to -1.
     */
    private void requestStoragePermission(int requestCode, int playlistIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = playlistIndex;
        // The ringtone copy happens only once write-storage access is granted, either here
        // directly or later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, the system request is only made after the user
                // confirms. The negative case falls through to the reset below.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default: {
                                Radio230803.this.pendingPermissionRequest = -1;
                                Radio230803.this.pendingPermissionType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code equals requestCode, since it was saved on entry.
                                // The grant result comes back through onRequestPermissionsResult,
                                // which reads the index from pendingPermissionType.
                                ActivityCompat.requestPermissions(Radio230803.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio230803.this.pendingPermissionRequest);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Radio230803.this.pendingPermissionRequest = -1;
                        Radio230803.this.pendingPermissionType = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio230803.this.pendingPermissionRequest = -1;
                        Radio230803.this.pendingPermissionType = -1;
                    }
                });
            } else {
                // No rationale is due, so the system prompt is shown directly; the pending pair
                // stays set until onRequestPermissionsResult resets it.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already granted, so the request code maps straight to a ringtone type.
            switch (requestCode) {
                case 1: {
                    this.setRingtoneFromPlaylist(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneFromPlaylist(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneFromPlaylist(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * Called by the StreamInfoTask listener. The pending fields are cleared at once, while the
     * dialog work is posted to the handler so it runs on the activity's looper thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.pendingMetadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed first, and showingTrackInfo is
                    // set before showDialog(2) because onPrepareDialog fills the info view only
                    // when the flag is true.
                    Radio230803.this.removeDialog(3);
                    Radio230803.this.setTrackInfo(item, streamInfo);
                    Radio230803.this.trackInfoScrollY = 0;
                    Radio230803.this.showingTrackInfo = true;
                    Radio230803.this.showDialog(2);
                    Radio230803.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream; StreamInfo.empty() is compared by reference and
     * counts as no data. Example: item title "Station" with song title "Tune" gives "Station", two
     * line separators, then "Tune"; an empty song title leaves just the item title. The five
     * detail lines give status (0 is offline), current and unique listeners, peak, maximum and
     * bitrate.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String streamDetails;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
            streamDetails = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            streamDetails = "";
        }
        this.trackInfoShoutcast = streamDetails;
        // Artist, album and year are cleared, so tags from an earlier file lookup do not show
        // under a stream.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or by touching outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Of the buttons that exist, pause shows only when the service is playing and holds this
     * screen's playlist, and play shows otherwise. A button not yet found is looked up again on
     * each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be a separate object. It then stores the mode by name under PLAYLIST_MODE in the
     * com.beltetra.AudioActivity preferences with a synchronous commit. A null or empty message
     * skips the toast, as the options menu items use.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlayOrder for repeat: the service gets the mode through setRepeatMode,
     * the screen's playlist through its field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise true only when the
     * service's path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, including when lastBadHtml is null;
     * a null uri is never new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Uses the same pending pair as requestStoragePermission. A positive answer opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Negative, any other button and cancel drop the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = playlistIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default: {
                        Radio230803.this.pendingPermissionRequest = -1;
                        Radio230803.this.pendingPermissionType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.beltetra"));
                        Radio230803.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio230803.this.pendingPermissionRequest = -1;
                        Radio230803.this.pendingPermissionType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio230803.this.pendingPermissionRequest = -1;
                Radio230803.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. If the service
     * holds no playlist, newPlaylist is given over as is. When the service's playlist matches this
     * screen's, only its playback state is copied. When it does not match, the handover happens
     * only if it isSamePlaylist as newPlaylist, and only after the current index is worked out.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when its item is the service's
                    // current item. Otherwise the current item is searched for in newPlaylist,
                    // first by item and then by uri. Example: index -1 and the current item's uri
                    // at row 5 of newPlaylist give 5. The result is applied only if isValidIndex
                    // accepts it.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied into newPlaylist before it replaces the
                // service's playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. The Toast is created on first use with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * textColor == -1 means the text color comes from the toolbar theme. If that attribute does not
     * resolve, the previous toolbarTextColor stays. The tint color is derived from the text color
     * and so is computed after it.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.toolbarTextColor = textColor;
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        // The tint starts equal to the text color and is replaced by the theme's icon tint only
        // when a toolbar theme resolves.
        this.toolbarTintColor = this.toolbarTextColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarTintColor = ThemeUtils.getIconTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarTextColor);
        }
        // The play, pause and stop icons use SRC_IN filtering, so their shapes are kept and
        // painted in the text color.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ringtoneType is a RingtoneManager type. Checks run in order: external
     * storage mounted, playlist present, item present, not a live stream, and for TYPE_RINGTONE
     * a phone radio. Each failure shows a long toast naming the type. The copy itself runs in
     * SetRingtoneService.
     */
    private void setRingtoneFromPlaylist(int playlistIndex, int ringtoneType) {
        // Environment.getExternalStorageState returns "mounted" when external storage is usable;
        // any other state ends in the no-storage toast at the bottom.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(playlistIndex)) {
                    audioItem = this.playlist.getItem(playlistIndex);
                }
                if (audioItem != null) {
                    // Live streams are refused first, with a toast naming the type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio. Notification and alarm sounds
                    // are allowed on devices without one.
                    if (!this.isPhoneNetworkAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the type as
                    // extras. SetRingtoneReceiver, registered in onStart, listens for that
                    // service's RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.beltetra.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the Stopped handling
     * see the latest text.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * The index is set on the playlist before the adapter check, so even without a bound service
     * the chosen row becomes current. The service only gets a play request when the adapter has an
     * item at index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play intent targets the service's own class and play action and carries the row
            // as TRACK_INDEX.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.beltetra.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes updatePlaybackUi look it up again and write the new
            // now-playing title.
            this.trackTitleView = null;
            if (this.serviceBound) {
                this.updatePlaybackUi();
                return;
            }
            // When not yet bound, binding with this play intent sets serviceBindRequested so that
            // onStop unbinds it; the UI then refreshes in onServiceConnected.
            this.serviceBindRequested = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
        }
        return this.getString(nameId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. A
     * skeleton playlist with this screen's path, current shuffle mode, repeat OFF and the class
     * name as id is first set as the manager's current playlist. The EXPAND request then names the
     * arrays and the JSON file to save to afterwards. The spinner shows until PLAYLIST_EXPANDED or
     * an expanding error arrives.
     */
    private void savePlaylistAndExpand() {
        Intent intent = new Intent("com.beltetra.Radio230803.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio230803_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio230803/radio_playlist_792495_516441_230803";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.currentPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio230803_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230803_track_files);
        intent.putExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230803_track_titles);
        intent.putExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230803_track_descriptions);
        intent.putExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230803_track_types);
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230803_playlist.json");
        intent.putExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenuItem();
    }

    /**
     * Attaches or updates the adapter, scrolls to the row saved as listIndex, then settles any
     * pending auto-play. Unlike onServiceConnected, an explicit AutoPlayTrack here plays only if
     * the service is stopped, or paused on another playlist. Example: with the service paused on
     * this playlist and AutoPlayTrack 3, nothing plays and both auto-play markers are cleared.
     */
    private void refreshListAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio230803));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's own preferences file, the one savePlaybackPosition
        // writes.
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a service, the auto-play markers stay set for
        // onServiceConnected to consume.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Order of preference: this screen's playlist, then the service's shuffle mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible (-1).
     * When there is a playlist it also stores the player state name and the current index. Called
     * from onPause and before a refresh.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            SharedPreferences.Editor editor;
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compares playlists only: it is true while the service holds this screen's playlist, even
     * when stopped or paused. Controls, broadcasts and the blink use it to ignore playback of a
     * different playlist.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Write-settings needs a runtime grant only from API 23 (Android 6.0); earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available. PHONE_TYPE_NONE is a device without a phone
     * radio.
     */
    private boolean isPhoneNetworkAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the indeterminate progress view on the refresh item. If the menu does not exist yet,
     * the request is remembered in progressActionPending for onCreateOptionsMenu.
     */
    private void updateRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressActionPending = false;
        } else {
            this.progressActionPending = true;
        }
    }

    /**
     * Clearing the action view brings back the plain refresh item; the deferred request is dropped
     * either way.
     */
    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressActionPending = false;
    }

    /**
     * Refreshes title, elapsed time, polling and play/pause only when the service holds this
     * screen's playlist. The title is written only when trackTitleView is null, as on first use or
     * after onStop or playTrackAt; otherwise broadcasts keep it current. Position -1 shows 0:00.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.seekRunnable, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, not the intent,
     * so setCurrentPlaylist comes before the SAVE request is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.beltetra.Radio230803.PlaylistManager.action.SAVE", null, this, Radio230803_PlaylistManager.class);
        intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230803_playlist.json");
        Radio230803_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Radio230803.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id is the row; onContextItemSelected decodes
     * both. Track info is offered only for a real item, and the ringtone entry also needs a phone
     * radio.
     */
    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isPhoneNetworkAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio230803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of parent activity classes come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegated to the static helper.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is still pending,
     * the storage step runs with the saved pair; otherwise the pair is dropped. Example: ringtone
     * on row 7 stores (1, 7), and on return requestStoragePermission(1, 7) continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the toolbar controls. Play, pause and stop do nothing before the service is bound.
     * Play hands this screen's playlist to the service and starts its current index, or 0 without
     * a playlist. Prev and next act on the service only when it holds this playlist; otherwise
     * they just move the local index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.beltetra.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio230803.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with a toast.
                if (this.currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
                // counts as OFF, so a press sets ONE_TRACK on the service only.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist index, since each item is added with it as its id, and the group
     * id selects the action. Id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Track info: the item is stored and progress dialog 3 is shown; onPrepareDialog
            // starts the lookup for it.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Delete from cache: a direct call when the cache service is bound, otherwise a DELETE
            // intent that starts it.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.beltetra.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Reset progress. For the track the service is on, the service first releases it and
            // then the cached progress is zeroed. For other rows only the cached progress is
            // zeroed, which needs the cache service. The list redraws only when something was
            // done.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.releaseCurrentTrack();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Stop, like pause below, acts only when the row is the current track of the service's
            // copy of this playlist; other rows do nothing.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            // Both groups start the row through playTrackAt.
            case 15: 
            case 14: {
                this.playTrackAt(position);
                Radio230803.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13: {
                AudioItem audioItem;
                if (this.playlist != null && this.audioCacheService != null && (audioItem = this.playlist.getItem(position)) != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
                return true;
            }
            // Download only: downloadable, non-live items, by direct call or by a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.beltetra.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Download then play. A PendingIntent for AudioService's PLAY action carries the row,
            // player type, playlist id, manager prefix, title and a second PendingIntent that
            // loads Radio230803_playlist.json. The cache service is handed it, by direct call or
            // as AUTOPLAY_INTENT. Separate codes from RequestCodes.next keep the two
            // PendingIntents apart.
            case 11: {
                AudioItem audioItem;
                if (this.playlist == null || (audioItem = this.playlist.getItem(position)) == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                int requestCode = RequestCodes.next();
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                Intent intent = new Intent("com.beltetra.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.beltetra.extra.TRACK_INDEX", position);
                intent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    intent.putExtra("com.beltetra.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.beltetra.extra.PLAYLIST_MANAGER_PREFIX", Radio230803_PlaylistManager.getPrefix());
                // A null or empty title is left out of the intent.
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.beltetra.extra.TITLE", title);
                }
                Intent loadIntent = Radio230803_PlaylistManager.createLoadIntent(this, "Radio230803_playlist.json");
                intent.putExtra("com.beltetra.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                // Without a PendingIntent nothing is downloaded and a toast explains why.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Radio230803.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Share a row: its listening_to text, or the app-name version when
            // buildListeningToText returns empty.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String text = this.buildListeningToText(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Alarm, notification and ringtone (group 1, handled after the switch) follow the same
            // chain: write-settings access first, then storage permission, then
            // SetRingtoneService. Example: alarm on row 4 without write access calls
            // requestWriteSettingsPermission(3, 4).
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 1: 
        }
        // Group 1 falls out of the switch to here.
        if (this.ringtoneAllowed) {
            if (this.canWriteSettings()) {
                this.requestStoragePermission(1, position);
            } else {
                this.requestWriteSettingsPermission(1, position);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio230803_activity_title);
        // The controls layout is inflated into the stub. With View.NO_ID the inflated view keeps
        // its own id. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub inflation, so views from the inflated controls
        // layout can be found.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the layout has to contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        boolean trackInfoPending;
        // Restores the dialog, status and menu state written by onSaveInstanceState; the keys here
        // have to match those written there.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A restored pending lookup counts as info in progress for the load-age choice below.
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.progressActionPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a recreated activity does not
            // play it again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play is wanted only on a fresh launch that was not opened from a notification.
        this.autoPlayPending = bundle == null && !fromNotification;
        // If the manager is not loading, an expandable playlist is loaded from its JSON file by
        // the manager and the result arrives as a broadcast. A non-expandable playlist is built
        // here from the resource arrays and shown at once.
        if (!Radio230803_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230803_track_types, R.array.Radio230803_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // The maximum age 86400000 ms is 24 × 60 × 60 × 1000, one day; it drops to 0 while
                // track info is shown or being fetched.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.beltetra.Radio230803.PlaylistManager.action.LOAD", null, this, Radio230803_PlaylistManager.class);
                loadIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230803_playlist.json");
                loadIntent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio230803/radio_playlist_792495_516441_230803";
                Playlist.PlaylistExpander playlistExpander2 = playlistExpander.addTracks(this, R.array.Radio230803_track_files, R.array.Radio230803_track_titles, R.array.Radio230803_track_descriptions, R.array.Radio230803_track_types);
                playlistExpander2.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander2.shuffleMode = this.currentPlayOrder();
                playlistExpander2.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander2.id = this.getClass().getName();
                this.playlist = playlistExpander2.build();
                this.refreshListAdapter();
            }
        } else {
            // A load is already running. On a fresh start the expandable flags are recomputed,
            // while restored state keeps its saved ones; a running expansion shows the spinner.
            if (bundle == null) {
                this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230803_track_types, R.array.Radio230803_track_files);
            }
            if (Radio230803_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenuItem();
            }
        }
        // The hardware volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The current rotation is recorded in displayRotation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is the cancelable progress shown during a lookup. Dialog 2, reached by falling out
     * of the switch, is the info dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel interrupts the lookup and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            Radio230803.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Radio230803.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio230803.this.showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Share is forced onto the toolbar as an action. Refresh
     * exists only for expandable playlists, and any progress request deferred before the menu
     * existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshActionNeeded) {
            // The item is kept so updateRefreshMenuItem and hideRefreshMenuItem can change its
            // action view; a deferred spinner request is applied now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActionPending) {
                this.updateRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Delayed ad loads target the same content ad container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the pending item and the service reference;
        // unbinding is left to onStop.
        if (this.pendingMetadataTask != null) {
            this.pendingMetadataTask.cancel(true);
            this.pendingMetadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder and appending the uri for remote items.
                // Otherwise it comes from the playlist's current item, and failing that from the
                // app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningToText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // The shuffle items report unhandled, so the superclass also receives them.
                this.setPlayOrder(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlayOrder(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding.
                this.savePlaybackPosition();
                this.savePlaylistAndExpand();
                Radio230803.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one they go to the superclass.
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                this.setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
        }
        // Unhandled items go to the superclass, whose answer is returned.
        if (handled) return true;
        if (!super.onOptionsItemSelected(menuItem)) return false;
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state on every pause.
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 fills the info view from the trackInfo fields and id 3 starts the lookup for
        // pendingTrackItem; other ids need nothing.
        if (id != 2) {
            if (id != 3) return;
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams ask StreamInfoTask for stream details, unless their uri equals
                // lastBadHtml, in which case empty details are shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask.ResultListener streamInfoListener = new StreamInfoTask.ResultListener(){

                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                Radio230803.this.showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        this.pendingMetadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // Result handler for file tags: it clears the pending state, then on the handler's
                // thread replaces the progress dialog with dialog 2.
                MetadataTask.Listener metadataListener = new MetadataTask.Listener(){

                    @Override
                    public final void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                        Radio230803.this.pendingMetadataTask = null;
                        Radio230803.this.pendingTrackItem = null;
                        if (Radio230803.this.handler != null) {
                            Radio230803.this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    // An empty tag title falls back to the item's own title.
                                    Radio230803.this.removeDialog(3);
                                    Radio230803.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Radio230803.this.trackInfoArtist = artist;
                                    Radio230803.this.trackInfoAlbum = album;
                                    Radio230803.this.trackInfoYear = year;
                                    Radio230803.this.trackInfoShoutcast = "";
                                    Radio230803.this.trackInfoDescription = audioItem.description;
                                    Radio230803.this.trackInfoScrollY = 0;
                                    Radio230803.this.showingTrackInfo = true;
                                    Radio230803.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items are read through an AssetFileDescriptor at the playlist folder
                // joined to the uri. Example: folder radio and uri a.mp3 open radio/a.mp3; a null
                // or empty folder opens the uri as is.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    this.pendingMetadataTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException iOException) {
                        // An asset that cannot be opened clears the pending state and swaps the
                        // progress dialog for an error toast.
                        iOException.printStackTrace();
                        this.pendingMetadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler == null) return;
                        this.handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Radio230803.this.removeDialog(3);
                                Toast toast = Toast.makeText(Radio230803.this, R.string.error_could_not_open_track, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                        return;
                    }
                }
                // Other items are read by uri with MetadataLoader.
                MetadataLoader metadataLoader = new MetadataLoader(metadataListener);
                this.pendingMetadataTask = metadataLoader;
                metadataLoader.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item, the progress dialog is removed and an error toast is shown.
            if (this.handler == null) return;
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Radio230803.this.removeDialog(3);
                    Toast toast = Toast.makeText(Radio230803.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            return;
        }
        // Filling needs showingTrackInfo and the view from onCreateDialog. Each section's heading,
        // divider and text show only when its field is non-empty, and the title falls back to
        // track_has_no_title.
        if (!this.showingTrackInfo) return;
        if (this.trackInfoView == null) return;
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
        } else {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
        } else {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
        } else {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
        } else {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved offset is applied in a runnable posted to the ScrollView, so it runs
                // after the texts are set, and only when a description is shown.
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable(){

                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
            return;
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText == null) return;
            descriptionText.setVisibility(View.GONE);
            return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, as in
     * requestStoragePermission. An empty result array means the request was interrupted and counts
     * as denied. The pending index is consumed on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromPlaylist(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromPlaylist(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromPlaylist(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on return only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration-change path; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View view;
        super.onSaveInstanceState(bundle);
        // The lookup item is saved only while a fetch is pending, and the scroll position only
        // while the info dialog shows; a missing TrackInfoScrollY key restores as 0.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null && (view = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = view.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActionPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start. serviceBindRequested covers the gap between bindService and
        // onServiceConnected. onStop clears both flags after unbinding.
        if (!(this.serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.beltetra.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with LocalBroadcastManager once per start and unregistered
        // in onStop, so broadcasts are handled only while the activity is started.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.beltetra.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltetra.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beltetra.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltetra.Radio230803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.beltetra.Radio230803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.beltetra.Radio230803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.beltetra.Radio230803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.beltetra.Radio230803.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // If a service reference survives from an earlier connection the controls update now;
        // otherwise onServiceConnected does it.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink stops while the screen is stopped; onServiceConnected restarts it for a paused
        // session.
        this.blinkTimer.stop();
        // Expandable playlists are written back to their JSON file unless a save is already
        // running.
        if (this.playlistExpandable && !Radio230803_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }
        // A running cache sync is cancelled; its loops check isCancelled before each item.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending. Calling unbindService for a
        // connection that was never bound throws IllegalArgumentException.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenuItem();
    }

    /**
     * -1 means no swatch color, so the controls background is left as it was. textColor is passed,
     * where -1 again means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.beltetra.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beltetra.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace this
     * screen's playlist with the manager's current one and re-sync it with the service.
     * PLAYLIST_NOT_LOADED starts an expansion from the resource arrays, and expansion errors hide
     * the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useLoadedPlaylist = false;
            if ("com.beltetra.Radio230803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced, so the service is updated only if
                // it held nothing or held the previously shown playlist.
                if (Radio230803.this.audioService != null && (Radio230803.this.audioService.getPlaylist() == null || Radio230803.this.audioService.getPlaylist().isSamePlaylist(Radio230803.this.playlist))) {
                    useLoadedPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still current, so its shuffle mode carries over
                // to the loaded one; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = Radio230803.this.currentPlayOrder();
                Playlist loadedPlaylist = Radio230803_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio230803.this.playlist = loadedPlaylist;
                    Radio230803.this.playlist.repeatMode = repeatMode;
                    Radio230803.this.playlist.shuffleMode = shuffleMode;
                    Radio230803.this.syncServicePlaylist(Radio230803.this.playlist);
                    Radio230803.this.refreshListAdapter();
                    // A loaded playlist is saved back to its file right away.
                    Radio230803.this.savePlaylistToFile();
                    if (useLoadedPlaylist) {
                        Radio230803.this.audioService.setPlaylist(Radio230803.this.playlist);
                        Radio230803.this.audioService.playerType = 3;
                    }
                    Radio230803.this.updatePlaybackUi();
                    // As on connect, a paused session of this playlist gets its blink restarted.
                    if (Radio230803.this.audioService != null && Radio230803.this.isPlaylistPlaying() && Radio230803.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio230803.this.blinkTimer != null) {
                        Radio230803.this.blinkTimer.start();
                    }
                }
                return;
            }
            if ("com.beltetra.Radio230803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was loaded, so it is expanded from the resource arrays and
                // saved afterwards.
                Radio230803.this.savePlaylistAndExpand();
                return;
            }
            if ("com.beltetra.Radio230803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio230803.this.audioService != null && (Radio230803.this.audioService.getPlaylist() == null || Radio230803.this.audioService.getPlaylist().isSamePlaylist(Radio230803.this.playlist))) {
                    useLoadedPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio230803.this.currentPlayOrder();
                Playlist expandedPlaylist = Radio230803_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio230803.this.playlist = expandedPlaylist;
                    Radio230803.this.playlist.repeatMode = repeatMode;
                    Radio230803.this.playlist.shuffleMode = shuffleMode;
                    Radio230803.this.syncServicePlaylist(Radio230803.this.playlist);
                    Radio230803.this.refreshListAdapter();
                    if (useLoadedPlaylist) {
                        Radio230803.this.audioService.setPlaylist(Radio230803.this.playlist);
                        Radio230803.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                Radio230803.this.hideRefreshMenuItem();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a PlaylistStatus,
            // and Enum.valueOf throws IllegalArgumentException for an unknown name. Only
            // ERROR_EXPANDING changes the UI.
            if (!"com.beltetra.Radio230803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.beltetra.Radio230803.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.beltetra.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio230803.this.hideRefreshMenuItem();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service holds this
     * screen's playlist; otherwise each broadcast is ignored.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio230803.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.beltetra.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.beltetra.extra.STATE");
                intent.getIntExtra("com.beltetra.extra.PLAYER_TYPE", 0);
                // STATE names an AudioService.PlaybackState. Preparing resets time to 0:00;
                // Stopped resets time, shows play and blanks the title unless it is null or the
                // no_track text. Playing restarts polling and Paused starts the blink. The list
                // redraws afterwards so its rows reflect the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                        break;
                    }
                    case Preparing: {
                        if (Radio230803.this.audioService != null) {
                            Radio230803.this.setTrackTitleText(Radio230803.this.audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so pause shows before sound
                        // starts.
                        Radio230803.this.updatePlayPauseButtons(true);
                        if (Radio230803.this.blinkTimer != null && Radio230803.this.currentTimeView != null) {
                            Radio230803.this.blinkTimer.stop();
                            Radio230803.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio230803.this.seekBar != null) {
                            Radio230803.this.seekBar.setProgress(0);
                        }
                        Radio230803.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Radio230803.this.seekBar == null) {
                            // The seek bar is looked up only here, on a Stopped state.
                            Radio230803.this.seekBar = (SeekBar)Radio230803.this.findViewById(R.id.seekbar);
                        }
                        if (Radio230803.this.seekBar != null) {
                            Radio230803.this.seekBar.setProgress(0);
                        }
                        Radio230803.this.setCurrentTimeText("0:00");
                        Radio230803.this.updatePlayPauseButtons(false);
                        if (Radio230803.this.blinkTimer != null && Radio230803.this.currentTimeView != null) {
                            Radio230803.this.blinkTimer.stop();
                            Radio230803.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio230803.this.statusText == null || Radio230803.this.statusText.equals(Radio230803.this.getString(R.string.no_track))) break;
                        Radio230803.this.setTrackTitleText("");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the one-second position polling.
                        Radio230803.this.updatePlaybackUi();
                        Radio230803.this.updatePlayPauseButtons(true);
                        if (Radio230803.this.blinkTimer == null || Radio230803.this.currentTimeView == null) break;
                        Radio230803.this.blinkTimer.stop();
                        Radio230803.this.currentTimeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case Paused: {
                        Radio230803.this.updatePlayPauseButtons(false);
                        if (Radio230803.this.blinkTimer == null) break;
                        Radio230803.this.blinkTimer.start();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Radio230803.this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            if ("com.beltetra.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio230803.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
                    Radio230803.this.seekBar.setProgress(position);
                    Radio230803.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
                Radio230803.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.beltetra.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text while the service is
                // stopped is blanked, unless the current title is null or already reads no_track.
                // Example: stopped with title "Song A" and new text "Song B" gives an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio230803.this.audioService != null && Radio230803.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio230803.this.statusText != null && !Radio230803.this.statusText.equals(Radio230803.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio230803.this.getString(R.string.no_track);
                }
                Radio230803.this.setTrackTitleText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR shows its message in the title when one is
            // present.
            if ("com.beltetra.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.beltetra.broadcast.ERROR".equals(action)) return;
            String errorMessage = intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Radio230803.this.setTrackTitleText(errorMessage);
        }
    }

    /**
     * Reconciles the cache entries of the playlist's items with files on disk and with playback,
     * in doInBackground, and reports whether any entry changed. It reaches the activity through
     * its activity field.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio230803 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Cache preferences are read once per run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean onServicePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Off the service's playlist, isCurrent does not matter, since every check
                    // below that uses it also requires onServicePlaylist.
                    AudioItem audioItem = onServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        // Null items are skipped.
                        if (item == null) continue;
                        String string = item.uri;
                        boolean isCurrent = item.isSameAs(audioItem);
                        if (this.activity.audioCacheService.hasItem(string)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(string);
                            // A complete entry whose file is gone, or whose caching is off, is
                            // marked incomplete. A DOWNLOADED but incomplete entry becomes
                            // complete if caching is on and its file exists, and otherwise returns
                            // to NONE. Example: with caching off, a complete entry whose file is
                            // present still becomes incomplete.
                            if (cacheItem.complete) {
                                if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setComplete(string, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setComplete(string, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(string, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The cache item's state then decides the next step. QUEUED with
                            // auto-download on starts a download for downloadable, non-live items.
                            // PLAYING or STREAMING on a row that is not the service's current
                            // track becomes STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!onServicePlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setStatus(string, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row is then set to STREAMING or PLAYING while
                        // playing and PAUSED while paused; other states leave it unchanged and do
                        // not count as a change.
                        if (!onServicePlaylist || !isCurrent) continue;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setStatus(string, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.audioCacheService.setStatus(string, CacheItem.CacheState.PLAYING);
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.audioCacheService.setStatus(string, CacheItem.CacheState.PAUSED);
                        } else continue;
                        changed = true;
                    }
                } else {
                    // Without the service only the file checks run; playback states are left as
                    // they are.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String string = audioItem.uri;
                        if (!this.activity.audioCacheService.hasItem(string)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(string);
                        if (cacheItem.complete) {
                            if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) continue;
                            this.activity.audioCacheService.setComplete(string, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                this.activity.audioCacheService.setComplete(string, true);
                            } else {
                                this.activity.audioCacheService.setStatus(string, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // Returned as an Object because the task is declared without type parameters.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            // The list redraws only for a run that was not cancelled and changed something.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
