/*
 * Owns the MediaPlayer and the position in the current playlist. Commands come either as start
 * intents handled in onStartCommand or as direct calls through the binder, on the main thread.
 * PlayerListener callbacks drive the track sequence, and every state change is copied to the
 * playlist and broadcast. The static fields connect to the playlist managers: their worker threads
 * post loaded or replaced lists to the main thread, where a waiting auto-play request picks them
 * up.
 */
package com.beltetra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Started and bound service that plays the current item of a playlist with MediaPlayer and moves
 * on by the playlist's repeat and shuffle modes when a track ends. The screens drive it with
 * start commands (the get…Action() strings) and calls through its ServiceBinder, and follow it
 * through local broadcasts. While it has a track it runs in the foreground with a notification
 * that reopens the screen of the playlist.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.beltetra.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.beltetra.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.beltetra.audio.action.STOP";
	private static final String ACTION_NEXT = "com.beltetra.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.beltetra.audio.action.PREVIOUS";

	private static final String STATE_CHANGED = "com.beltetra.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = "com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED = "com.beltetra.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED = "com.beltetra.broadcast.TRACK_CHANGED";
	private static final String ERROR = "com.beltetra.broadcast.ERROR";

	private static final String EXTRA_STATE = "com.beltetra.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.beltetra.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.beltetra.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.beltetra.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.beltetra.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "com.beltetra.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.beltetra.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.beltetra.extra.PLAYLIST_LOAD_INTENT";

	private static final String CHANNEL_ID = "audio_player";

	/** The running service, which the playlist managers' hooks reach; null when there is none. */
	private static AudioService instance;
	/**
	 * The list a playlist manager loaded last (the screens take the same object), until an
	 * expansion replaces it. An auto-play PLAY for its id plays from it without loading again.
	 */
	private static Playlist loadedPlaylist;

	/** Kind of player the screens drive (they set 3); sent along with each state change. */
	public int playerType;

	/**
	 * Set by setPlaylist, or replaced by playLoadedPlaylist when an auto-play starts.
	 */
	private Playlist playlist;
	/** The track in the player; null when none is. */
	private AudioItem currentItem;
	private MediaPlayer mediaPlayer;
	/**
	 * Starts as Stopped and changes only through setState, so the copy on the playlist and the
	 * broadcast stay in step.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * An auto-play PLAY is waiting for the manager to load the list with this id, to play this
	 * track of it. A screen turns it off when it takes the player over.
	 */
	private boolean autoPlay;
	private String autoPlayPlaylistId;
	private int autoPlayTrack;
	private LocalBroadcastManager broadcastManager;
	/**
	 * One listener object handles the prepared, completion and error callbacks of every
	 * MediaPlayer created.
	 */
	private final PlayerListener playerListener = new PlayerListener();

	/**
	 * Called by a playlist manager (on its worker thread) with the list it loaded: a waiting
	 * auto-play of that list starts.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		// Posting to the main looper means loadedPlaylist and the service's fields are only
		// touched on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loadedPlaylist = playlist;
				if (instance != null) {
					instance.playLoadedPlaylist();
				}
			}
		});
	}

	/**
	 * Called by a playlist manager (on its worker thread) with the list as it was before an
	 * expansion replaced it: if that was the loaded list, it is no longer the station's list.
	 */
	public static void onPlaylistExpanded(final Playlist previousPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A reference comparison: only the exact list object that was loaded is cleared.
				if (loadedPlaylist == previousPlaylist) {
					loadedPlaylist = null;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy, so hooks that run while no service exists only update
		// loadedPlaylist.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android 8.0; IMPORTANCE_LOW shows the notification
		// without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent, or an intent without an action, just returns.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			// Each command may set playerType; without the extra, the old value is kept.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				// STOP drops the track and the notification, then asks the service to stop; while
				// screens are still bound to it, the service lives on.
				releaseCurrentTrack();
				stopSelf();
			} else if (ACTION_NEXT.equals(action)) {
				// advance moves the playlist's index, and playTrack then plays whatever index
				// results, stopping when it lies past the end of the list.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				playTrack(playlist.getCurrentIndex());
			} else if (ACTION_PREVIOUS.equals(action)) {
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
			// START only brings the service up, for the screens to bind.
		}
		// NOT_STICKY: a service that the system kills is not recreated until the screens start or
		// bind it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * The track in the player, or null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/**
	 * Playing, or preparing to play.
	 */
	public boolean isPlaying() {
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.type.isLiveStream();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public PlaybackState getState() {
		return state;
	}

	/**
	 * Position in the track in ms, or -1 while nothing is prepared.
	 */
	public int getPosition() {
		return mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * Title of the track in the player; empty when there is none.
	 */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * Turns a waiting auto-play on or off; the screens turn it off when they take the player over.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Stops and drops the track in the player, so that it plays from the start next time.
	 */
	public void releaseCurrentTrack() {
		// stopForeground(true) also removes the notification.
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	/**
	 * PLAY: resumes the paused track at TRACK_INDEX or plays that track. The auto-play PLAY of a
	 * finished download names its list (PLAYLIST_ID); when the service holds another list, the
	 * track is played from the list its manager loaded, which PLAYLIST_LOAD_INTENT asks for.
	 */
	private void play(Intent intent) {
		// TRACK_INDEX defaults to the playlist's current index, or to 0 when there is no playlist.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Auto-play path: a PLAYLIST_ID for a list the service does not hold stores the request
		// and waits for that list.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			autoPlay = true;
			autoPlayPlaylistId = playlistId;
			autoPlayTrack = index;
			// The load is requested only when the list is not already the loaded one.
			if (loadedPlaylist == null || !playlistId.equals(loadedPlaylist.id)) {
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
			// Plays at once when the list is already loaded; otherwise onPlaylistLoaded calls this
			// again after the manager has loaded it.
			playLoadedPlaylist();
			return;
		}
		if (playlist == null) {
			return;
		}
		// Only a pause of the very track asked for continues from its position: after pausing
		// track 2, PLAY for track 2 resumes it, while PLAY for track 3 starts track 3 from the
		// beginning.
		if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			// mediaPlayer is set whenever the state is Paused, because pause() only acts on a
			// playing player.
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		} else if (!isPlaying() || !AudioItem.areSame(currentItem, playlist.getItem(index))) {
			// An invalid index falls back to the first track; for example, TRACK_INDEX 7 in a
			// five-track list plays track 0.
			playTrack(playlist.isValidIndex(index) ? index : 0);
		}
	}

	/**
	 * Plays the waiting auto-play track once its list is the loaded one.
	 */
	private void playLoadedPlaylist() {
		// TextUtils.equals also handles a null id; the flag is cleared before playing, so a later
		// load of the same list does not restart the track.
		if (autoPlay && loadedPlaylist != null && TextUtils.equals(autoPlayPlaylistId, loadedPlaylist.id)) {
			autoPlay = false;
			playlist = loadedPlaylist;
			playTrack(autoPlayTrack);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
			Intent intent = new Intent(POSITION_CHANGED);
			// The position sent lets the screens show where the track was paused.
			intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Makes the track at index the current one and starts preparing it; an index past the list
	 * (the list ended) leaves the player stopped with no track.
	 */
	private void playTrack(int index) {
		// The previous player is released first in every case, so only one MediaPlayer exists at a
		// time.
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index)) {
			releaseCurrentTrack();
			// With currentItem now null, the screens receive an empty now-playing text.
			sendNowPlayingText();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// TRACK_CHANGED and the new title go out before preparing, so the screens update while the
		// track is still loading.
		broadcastManager.sendBroadcast(new Intent(TRACK_CHANGED));
		sendNowPlayingText();
		mediaPlayer = new MediaPlayer();
		// The media usage and music content type tell the system how to route and handle this
		// audio.
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		// A partial wake lock keeps the CPU running while the screen is off; it needs the
		// WAKE_LOCK permission.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(playerListener);
		mediaPlayer.setOnCompletionListener(playerListener);
		mediaPlayer.setOnErrorListener(playerListener);
		try {
			if (currentItem.isAsset()) {
				// Assets are read from the playlist's folder; for example, folder music and uri
				// a.mp3 open music/a.mp3.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player no longer needs the descriptor once setDataSource returns, so it is
				// closed here.
				fd.close();
			} else {
				mediaPlayer.setDataSource(currentItem.uri);
			}
			setState(PlaybackState.Preparing);
			// The notification is shown before the asynchronous prepare, so the service is already
			// in the foreground while the track loads.
			startForeground(R.id.audio_player_notification, buildNotification());
			// prepareAsync returns at once; onPrepared starts the track later.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A data source that cannot be opened ends the same way as a player error.
			fail();
		}
	}

	/**
	 * Follows the player: a prepared track starts, an ended one is followed by the next by the
	 * repeat and shuffle modes, a failed one stops the player.
	 */
	private final class PlayerListener implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		@Override
		public void onPrepared(MediaPlayer player) {
			player.start();
			setState(PlaybackState.Playing);
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			// TRACK_ENDED lets the playlist apply its repeat and shuffle modes when choosing the
			// next index.
			playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
			playTrack(playlist.getCurrentIndex());
		}

		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			fail();
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion, which would advance the playlist.
			return true;
		}
	}

	/**
	 * The current track can't be played: the player stops and the screens get the message.
	 */
	private void fail() {
		// Read before releaseCurrentTrack clears currentItem; otherwise the message would name no
		// track.
		String title = getNowPlayingText();
		releaseCurrentTrack();
		Intent intent = new Intent(ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_player_error, title));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Records the state on the playlist too (the screens save it) and tells the screens.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(STATE_CHANGED);
		// Sent as the enum's name, together with playerType.
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The notification of the playing track; it reopens the playlist's screen (the playlist id is
	 * the screen's class name).
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio_player)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOngoing(true)
				.setShowWhen(false);
		// Without a playlist id, tapping the notification opens nothing.
		if (playlist.id != null) {
			Intent screen = new Intent().setClassName(this, playlist.id)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// UPDATE_CURRENT refreshes the extras of the single PendingIntent with request code 0;
			// IMMUTABLE is accepted from Android 6 and required for apps targeting Android 12.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT
					| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags));
		}
		return builder.build();
	}
}
