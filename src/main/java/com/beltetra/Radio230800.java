/*
 * Runs one radio station's screen: it lists the station's tracks, drives the shared AudioService
 * through start-service intents and shows track info. The list comes from the playlist manager's
 * broadcast and the player from the bound connection, in either order, so both paths call
 * adoptServicePlaylist and autoPlay, and every action checks playlist and audioService for null.
 * isPlaylistPlaying gates player-driven redraws, so another station's playback leaves these
 * controls alone. For track info, a context-menu choice stores the item and shows dialog 3,
 * preparing it starts the lookup, and a listener fills the info fields and shows dialog 2.
 */
package com.beltetra;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Station screen of Radio230800. Its station is expandable (a radio.pls entry and a file), so its
 * list always comes from Radio230800_PlaylistManager: the saved expansion when it is less than a
 * day old, else a new expansion. The track-info results come back through StreamInfoListener (stream
 * status), TrackInfoListener (file tags), ShowTrackInfoRunnable (a file that could not be read) and
 * ShowTrackInfoErrorRunnable (no track to look up). The ringtone and offline-cache entries are off for this
 * station, so the screen has none.
 */
public class Radio230800 extends AndromoActivity implements
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener, View.OnClickListener {

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static final AndromoActivity.AndromoActivityHelper parentChecker = new AndromoActivity.AndromoActivityHelper();

	/**
	 * Sent with both the load and the expand request, so an expansion is saved where the next load
	 * looks.
	 */
	private static final String PLAYLIST_FILENAME = "Radio230800_playlist.json";
	/**
	 * Prefixes every action this screen sends to the manager and every broadcast it listens for,
	 * so both sides must build the same strings.
	 */
	private static final String MANAGER_PREFIX = Radio230800_PlaylistManager.getPrefix();

	/**
	 * Bound to the looper of the thread that builds the activity. The progress tick and the
	 * track-info results are posted through it.
	 */
	@SuppressWarnings("deprecation")
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	/**
	 * Null until the manager delivers a list. It may later be swapped for the player's own object
	 * with the same tracks.
	 */
	private Playlist playlist;
	/**
	 * Non-null only from onServiceConnected until onStop or an unexpected disconnect.
	 */
	private AudioService audioService;
	/** The first track plays once list and player are there, on a fresh start only. */
	private boolean autoPlayFirst;
	private MenuItem refreshMenuItem;
	/** A refresh spinner asked for before the options menu existed; started with the menu. */
	private boolean progressPending;
	/**
	 * Read in onCreate; only shareTrack uses it, for the app-name fallback.
	 */
	private int themeColor = -1;
	/**
	 * Made in onCreateDialog for dialog 2. onPrepareDialog and showSection look their views up in
	 * it.
	 */
	private View trackInfoView;
	/**
	 * Texts of dialog 2, written by the result callbacks and read when it is prepared. infoGenre
	 * fills the year section and infoComment the shoutcast section; a null or empty field hides
	 * its section.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/** Set while the track-info dialog (2) shows the info* fields. */
	boolean showTrackInfo;
	/** The page of the last stream status that came back unreadable (codes -1 and -3), kept by StreamInfoListener. */
	volatile String lastTrackError;
	/** The running track-info lookup and the item it is for, while the progress dialog (3) shows. */
	MetadataTask trackInfoTask;
	/**
	 * Cleared when a result is shown or dialog 3 is cancelled. While it is null, preparing dialog
	 * 3 only shows the error toast.
	 */
	AudioItem trackInfoItem;
	/** Where the info dialog scrolls to when shown; reset for each new content. */
	int trackInfoScrollY;

	/**
	 * The list may arrive before or after the service. Both this and playlistReceiver adopt and
	 * try auto-play, and autoPlay acts only once both are present.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Reaches the service through the binder's serviceReference; any other binder class
			// would throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			adoptServicePlaylist();
			autoPlay();
			updatePlaybackUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called only on an unexpected disconnect; onStop clears the field itself after
			// unbinding.
			audioService = null;
		}
	};

	/**
	 * Follows the player while it plays this station's list; another station's playback leaves
	 * the controls alone.
	 */
	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.beltetra.broadcast.ERROR".equals(intent.getAction())) {
				// An error only replaces the now-playing text; buttons and time keep their last
				// state.
				setTrackTitle(intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE"));
			} else {
				// State and now-playing changes both redraw everything from the player.
				updatePlaybackUi();
			}
		}
	};

	/**
	 * Takes the list the playlist manager loaded or expanded; a saved list that is missing or too
	 * old (NOT_LOADED) is expanded anew.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded and expanded are handled alike: the manager's current list becomes this
			// screen's list.
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// Without a current list the spinner still stops, and the shown list stays as it
				// was.
				if (Radio230800_PlaylistManager.getCurrentPlaylist() != null) {
					playlist = Radio230800_PlaylistManager.getCurrentPlaylist();
					adoptServicePlaylist();
					autoPlay();
				}
				stopRefreshAnimation();
			} else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// The expansion starts the spinner itself.
				startPlaylistExpansion();
			} else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
				// A failed job only stops the spinner; the shown list is kept.
				stopRefreshAnimation();
			}
		}
	};

	/**
	 * Shows the playing position each second while this station's list plays.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// audioService is non-null whenever this check passes.
			if (isPlaylistPlaying()) {
				setTimeText(audioService.getPosition());
				// Reschedules only while sound plays, so pause or stop ends the ticks;
				// updatePlaybackUi starts them again.
				if (audioService.isPlaying()) {
					handler.postDelayed(this, 1000L);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio230800_activity_title);
		themeColor = AppUtils.getAccentColor(this);

		// The controls are a stub in audio_main. Inflating it swaps in radio_controls, after which
		// their buttons can be found by id.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.radio_controls);
		controls.inflate();
		// Previous, next and the indicators reach onClick through the layout's android:onClick.
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so it can skip measuring itself again
		// when they change.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Starts with no list, so it shows no rows until the manager's broadcast or the service
		// connection hands one over.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio230800));

		// Not after recreation, nor when the player's notification brought the screen back.
		autoPlayFirst = savedInstanceState == null && !getIntent().getBooleanExtra("fromNotification", false);

		// While the manager is still busy for an earlier start, its broadcast brings the list.
		if (!Radio230800_PlaylistManager.isLoading(this)) {
			// The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED for a saved list that is
			// missing or older than the maximum age.
			Intent loadIntent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Radio230800_PlaylistManager.class);
			loadIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			// One day in milliseconds.
			loadIntent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			startService(loadIntent);
		} else if (Radio230800_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream on this screen, even while nothing plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; the binding lasts until onStop.
		bindService(new Intent(this, AudioService.class), playerConnection, BIND_AUTO_CREATE);

		IntentFilter audioFilter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
		audioFilter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioFilter.addAction("com.beltetra.broadcast.ERROR");
		// Receivers live only while started, so broadcasts sent while the screen is stopped never
		// reach it.
		broadcastManager.registerReceiver(audioReceiver, audioFilter);

		IntentFilter playlistFilter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
		playlistFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		playlistFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		playlistFilter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
		// The manager's broadcasts carry this category.
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(playerConnection);
		// Unbinding does not call onServiceDisconnected, so the field is cleared here.
		audioService = null;
		broadcastManager.unregisterReceiver(audioReceiver);
		broadcastManager.unregisterReceiver(playlistReceiver);
		// Ends the one-second tick; updatePlaybackUi posts it again after the next connection.
		handler.removeCallbacks(progressRunnable);
	}

	@Override
	protected void onDestroy() {
		// A lookup still running would open its dialog on a screen that is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Hands the station's list, built anew from its station data, to the playlist manager to
	 * expand (radio.pls into its streams), save and broadcast.
	 */
	private void startPlaylistExpansion() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio230800/radio_playlist_792495_516441_230800";
		// The list is tagged with this class's name.
		expander.id = getClass().getName();
		// The manager expands the list it holds as current.
		Radio230800_PlaylistManager.setCurrentPlaylist(expander.addTracks(this, R.array.Radio230800_track_files,
				R.array.Radio230800_track_titles, R.array.Radio230800_track_descriptions,
				R.array.Radio230800_track_types).build());

		// The same four arrays go as resource ids, so the manager can rebuild the list itself.
		// SAVE_AFTER_EXPANDING writes the result to PLAYLIST_FILENAME for the next load.
		Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Radio230800_PlaylistManager.class);
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230800_track_files);
		intent.putExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230800_track_titles);
		intent.putExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230800_track_descriptions);
		intent.putExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230800_track_types);
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until playlistReceiver gets EXPANDED or ERROR.
		startRefreshAnimation();
	}

	/**
	 * Shows the player's own list object when it holds this station's tracks, so that the rows and
	 * the player agree on the current track; then shows the list.
	 */
	private void adoptServicePlaylist() {
		// Example: the player still holds this station from an earlier visit. Its list object,
		// with its current index, replaces the freshly loaded one, so the playing track's row
		// lights. Without a player or a list, the current value, possibly null, is shown as it is.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			playlist = audioService.getPlaylist();
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
	}

	/**
	 * Plays the first track once, unless the player is playing, or is paused on this station.
	 */
	private void autoPlay() {
		if (autoPlayFirst && playlist != null && audioService != null) {
			// Cleared before any play, so whichever of connection and broadcast comes second never
			// plays again.
			autoPlayFirst = false;
			// && binds tighter than ||. A stopped player plays track 0, and so does one paused on
			// another station. A player paused on this station stays paused, and a playing one is
			// left alone.
			if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying()) {
				playTrack(0);
			}
		}
	}

	private boolean isPlaylistPlaying() {
		// Playback state is not checked: a paused or stopped player holding this list also counts.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands this station's list to the player and plays the track at the position (an invalid
	 * position plays the first).
	 */
	private void playTrack(int position) {
		if (audioService != null && playlist != null) {
			// The list is handed over on every play, so a play from here takes the player over
			// from any other station.
			audioService.setPlaylist(playlist);
			// This list takes the player over, so a waiting auto-play of another list is dropped.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra("com.beltetra.extra.TRACK_INDEX", position);
			startService(intent);
		}
	}

	private void sendPlayerAction(String action) {
		// Action names come from the service, so without one nothing can be sent.
		if (audioService != null) {
			startService(new Intent(action, null, this, AudioService.class));
		}
	}

	/**
	 * Shows the player's state: play or pause, the now-playing text, the position and the rows'
	 * indicators.
	 */
	private void updatePlaybackUi() {
		if (!isPlaylistPlaying()) {
			return;
		}
		boolean playing = audioService.isPlaying();
		// Exactly one of play and pause is visible.
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		// A stopped player shows no title.
		setTrackTitle(audioService.isStopped() ? "" : audioService.getNowPlayingText());
		setTimeText(audioService.getPosition());
		// Removing before posting keeps repeated updates from stacking several ticks.
		handler.removeCallbacks(progressRunnable);
		if (playing) {
			handler.postDelayed(progressRunnable, 1000L);
		}
		// A full rebind moves the indicator to the current row and shows play or pause there.
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	private void setTrackTitle(String title) {
		((TextView) findViewById(R.id.track_title)).setText(title);
	}

	/**
	 * @param position the position in ms; -1 (nothing prepared) shows 0:00.
	 */
	private void setTimeText(int position) {
		((TextView) findViewById(R.id.time_current)).setText(position != -1 ? TimeFormatter.format(position) : "0:00");
	}

	private void setShuffleMode(Playlist.ShuffleMode mode) {
		// With no list nothing changes, since isPlaylistPlaying is then false as well.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		// The player may hold another list object with the same tracks.
		if (isPlaylistPlaying()) {
			audioService.getPlaylist().shuffleMode = mode;
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		if (isPlaylistPlaying()) {
			// The player takes repeat mode through a call, while shuffle is written on its list.
			audioService.setRepeatMode(mode);
		}
	}

	/**
	 * Sends "Listening to <title>", with the address of a remote track; without a titled track,
	 * the app's name.
	 */
	private void shareTrack(AudioItem item) {
		String text;
		// Example: a remote item titled "Jazz" gives the listening_to text for "Jazz", then a
		// space and its uri; a local one gets no uri.
		if (item != null && item.title != null && item.title.length() > 0) {
			text = getString(R.string.listening_to, item.title);
			if (item.isRemote()) {
				text += " " + item.uri;
			}
		} else {
			text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// No chooser is forced; the system resolves the target app.
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			// Without a list, playTrack ignores the call, so the 0 has no effect.
			playTrack(playlist != null ? playlist.getCurrentIndex() : 0);
		} else if (id == R.id.pause && audioService != null) {
			sendPlayerAction(audioService.getPauseAction());
		} else if (id == R.id.stop && audioService != null) {
			sendPlayerAction(audioService.getStopAction());
		} else if (id == R.id.prev || id == R.id.next) {
			if (isPlaylistPlaying()) {
				sendPlayerAction(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
			} else if (playlist != null) {
				// Another station's playback is left alone: only this list's current track moves.
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle && playlist != null) {
			// shuffle is the new state: true when the list was sequential, so SEQUENTIAL turns on
			// and any other mode turns off.
			boolean shuffle = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
			Toast.makeText(this, shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
		} else if (id == R.id.indicator_repeat && playlist != null) {
			// Off, then the current track, then all tracks, then off again.
			switch (playlist.repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
					Toast.makeText(this, R.string.repeating_current_song, Toast.LENGTH_SHORT).show();
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
					Toast.makeText(this, R.string.repeating_all_songs, Toast.LENGTH_SHORT).show();
					break;
				// ALL_TRACKS, and any other mode, goes back to OFF.
				default:
					setRepeatMode(Playlist.RepeatMode.OFF);
					Toast.makeText(this, R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	@Override
	public void onPlaylistItemClick(int position) {
		// A row without an adapter position reports -1.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The group id is the action (6 track info, 4 share, as on the siblings' rows); the item id is
	 * the position.
	 */
	@Override
	public void onCreatePlaylistItemContextMenu(ContextMenu menu, int position) {
		// A position without an item adds nothing to the menu.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the position, read against the list as it is now; if the list
		// changed since the menu opened, it may name another track or none.
		AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
		if (audioItem == null) {
			// Menu items that name no track go to the superclass.
			return super.onContextItemSelected(item);
		}
		if (item.getGroupId() == 6) {
			// Dialog 3 starts the lookup when it is prepared.
			trackInfoItem = audioItem;
			// showDialog calls onPrepareDialog on every showing, so each choice starts its own
			// lookup.
			showDialog(3);
		} else if (item.getGroupId() == 4) {
			shareTrack(audioItem);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The screen has no job for this shared entry.
		menu.removeItem(R.id.goto_current_track);
		// Null until the menu is built; the spinner methods check it.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (progressPending) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.stop && audioService != null) {
			sendPlayerAction(audioService.getStopAction());
		} else if (id == R.id.share) {
			// The track playing, else this list's current track.
			shareTrack(audioService != null && audioService.hasCurrentTrack() ? audioService.getCurrentItem()
					: playlist != null ? playlist.getCurrentItem() : null);
		} else if (id == R.id.refresh) {
			// Refresh always expands anew from the station data; the saved list is not read.
			startPlaylistExpansion();
		} else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
			setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
		} else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
			// Example: repeat_mode_single gives ONE_TRACK; repeat_mode_off gives OFF.
			setRepeatMode(id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
					: id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF);
		} else {
			// Menu items not handled here go to the superclass.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Starts the refresh spinner, or remembers to once the refresh menu item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// An indeterminate progress view takes the refresh icon's place.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// A null action view brings the icon back.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Also drops a pending start, so a job that ends before the menu exists never shows a
		// spinner later.
		progressPending = false;
	}

	/**
	 * Shows a live stream's status (StreamInfo.empty(), compared by identity, for none) in the
	 * track-info dialog. Posted, as it also runs while dialog 3 is being prepared.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Cleared at once on the calling thread; only the dialog work waits for the post.
		trackInfoTask = null;
		trackInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				infoTitle = item.title;
				infoComment = "";
				if (info != StreamInfo.empty()) {
					String lineSep = System.getProperty("line.separator");
					// Example: station "Radio" and song "Hit" give Radio, a blank line, then Hit.
					if (info.getSongTitle().length() > 0) {
						infoTitle += lineSep + lineSep + info.getSongTitle();
					}
					// A status of 0 reads as offline, any other value as online.
					infoComment = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ lineSep + getString(R.string.metadata_bitrate, info.bitrate);
				}
				// A stream status has no tags, so these sections stay hidden.
				infoArtist = "";
				infoAlbum = "";
				infoGenre = "";
				infoDescription = item.description;
				trackInfoScrollY = 0;
				showTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * Dialog 2 shows the track info, dialog 3 the progress while it is looked up.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Inflated without a parent, since the dialog supplies its own; kept for
			// onPrepareDialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing with OK or back clears the flag, so a later prepare leaves
							// the views unfilled.
							showTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showTrackInfo = false;
						}
					})
					.create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled lookup never opens the info dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
					}
					trackInfoItem = null;
					// Removed rather than dismissed, so the next showDialog(3) builds a new
					// dialog.
					removeDialog(3);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showing, so the texts are set anew each time.
		if (id == 2 && showTrackInfo) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle == null || infoTitle.length() == 0
					? getString(R.string.track_has_no_title) : infoTitle);
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			// The third tag (see startTrackInfoLookup).
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
			// The comment is the stream's status.
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// After the layout: an earlier scroll would be clamped to 0.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == 3) {
			// Started here, not when the menu item is chosen, so every showing of dialog 3 starts
			// a lookup.
			startTrackInfoLookup();
		}
	}

	/**
	 * Looks up the info of trackInfoItem: a live stream's status page, or a file's tags (this
	 * station has no asset tracks: its files are at URLs). Without an item (a screen recreated
	 * while dialog 3 was showing) there is nothing to look up.
	 */
	private void startTrackInfoLookup() {
		final AudioItem item = trackInfoItem;
		if (item == null) {
			// Posted so that removeDialog(3) runs after the current prepare returns.
			handler.post(new ShowTrackInfoErrorRunnable(this));
		} else if (item.type.isLiveStream()) {
			// The listener carries the item, as the task reports only the stream info.
			StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		} else {
			MetadataLoader task = new MetadataLoader(new MetadataTask.Listener() {
				@Override
				public void onMetadataLoaded(String title, String artist, String album, String year) {
					// All four are null when the file could not be read.
					if (title == null && artist == null && album == null && year == null) {
						// Posted, like the error case, rather than run inside the callback.
						handler.post(new ShowTrackInfoRunnable(Radio230800.this, item));
					} else {
						// The tag title is dropped; the dialog always shows the item's title.
						TrackInfo info = new TrackInfo();
						info.artist = artist;
						info.album = album;
						// This screen's info callback shows the third tag as genre; the tag tasks
						// read the year there.
						info.genre = year;
						// Called directly, unlike the no-tags case.
						new TrackInfoListener(Radio230800.this, item).onTrackInfo(info);
					}
				}
			});
			// Stored so onDestroy and the cancel listener can cancel it.
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * Shows a section of the track-info dialog (heading, rule and text) only when it has a text.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// Example: null or "" hides the heading, rule and text; "Rock" shows all three.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		// Set even when hidden, so an old text never reappears.
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Gives the player controls the toolbar's colours (-1: none).
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			findViewById(R.id.music_controls).setBackgroundColor(color);
		}
		if (textColor != -1) {
			// SRC_IN keeps each icon's shape and paints it in the text colour.
			for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next,
					R.id.indicator_shuffle, R.id.indicator_repeat }) {
				((ImageView) findViewById(id)).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
			((TextView) findViewById(R.id.track_title)).setTextColor(textColor);
			((TextView) findViewById(R.id.time_current)).setTextColor(textColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio230800_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Result listener bound to one owner and one item.
	 */
	static final class StreamInfoListener
	implements StreamInfoTask.ResultListener
	{
		final private Radio230800 owner;
		final private AudioItem item;

		StreamInfoListener(Radio230800 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo streamInfo)
		{
			// Passed on unchanged; showTrackInfo posts the dialog work itself.
			this.owner.showTrackInfo(this.item, streamInfo);
		}

		@Override
		public final void onError(String htmlOutput, int errorCode)
		{
			// Only a bad or missing status page keeps the output text; all other codes are ignored.
			if ((errorCode == StreamInfoTask.ERROR_BAD_STATUS) ||
				(errorCode == StreamInfoTask.ERROR_NO_STATUS))
			{
				// The field is volatile, so the page written here is seen from every thread; a
				// later error overwrites it.
				this.owner.lastTrackError = htmlOutput;
			}
		}
	}

	static final class TrackInfoListener
	implements InfoCallback
	{
		final private Radio230800 owner;
		final private AudioItem item;

		TrackInfoListener(Radio230800 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// Dialog 3 is removed before dialog 2 is shown.
			this.owner.removeDialog(3);
			this.owner.trackInfoTask = null;
			// The tags carry no title here; the item's title is shown.
			this.owner.infoTitle = this.item.title;
			// Without track info the fields are set to empty strings, so values from an earlier track
			// do not remain.
			if (info != null)
			{
				// Taken as given; a null tag hides its section.
				this.owner.infoArtist = info.artist;
				this.owner.infoAlbum = info.album;
				this.owner.infoGenre = info.genre;
			}
			else
			{
				this.owner.infoArtist = "";
				this.owner.infoAlbum = "";
				this.owner.infoGenre = "";
			}
			// The comment is always cleared; the description always comes from the item.
			this.owner.infoComment = "";
			this.owner.infoDescription = this.item.description;
			this.owner.trackInfoScrollY = 0;
			// Set before showDialog(2).
			this.owner.showTrackInfo = true;
			// With the pending item cleared, preparing dialog 3 again shows the error toast
			// instead of starting another lookup.
			this.owner.trackInfoItem = null;
			this.owner.showDialog(2);
		}
	}

	static final class ShowTrackInfoRunnable
	implements Runnable
	{
		final private Radio230800 owner;
		final private AudioItem item;

		ShowTrackInfoRunnable(Radio230800 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Fills only title and description from the item and blanks all other info fields before
		 * showing dialog 2.
		 */
		@Override
		public final void run()
		{
			this.owner.removeDialog(3);
			// Here trackInfoItem is cleared before the fields are set, unlike in TrackInfoListener.
			this.owner.trackInfoTask = null;
			this.owner.trackInfoItem = null;
			// Used when no tag could be read, so only the item's own texts appear.
			this.owner.infoTitle = this.item.title;
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
			this.owner.infoComment = "";
			this.owner.infoDescription = this.item.description;
			this.owner.trackInfoScrollY = 0;
			this.owner.showTrackInfo = true;
			this.owner.showDialog(2);
		}
	}

	static final class ShowTrackInfoErrorRunnable
	implements Runnable
	{
		final private Radio230800 owner;

		ShowTrackInfoErrorRunnable(Radio230800 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			// Opens no dialog 2 and leaves the info fields as they were.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
