/*
 * Runs one station's list screen. onCreate asks Radio261432_PlaylistManager to load the saved
 * list, and playlistReceiver either shows that list or starts an expansion. The player binds in
 * onStart, and autoPlay starts track 0 once both the list and the service exist. Track info
 * follows a fixed order: a context-menu choice sets pendingItem and shows dialog 3, whose prepare
 * step starts a lookup. The nested listeners or posted runnables then fill the shared track
 * fields, drop dialog 3 and show dialog 2, and its prepare step copies those fields into views.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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

import java.io.IOException;

/**
 * The station screen of Radio261432. Its station data lists one playlist file (radio.pls), which
 * Radio261432_PlaylistManager expands into the station's streams and saves; the screen shows them,
 * plays them through AudioService and shows their track info through its nested listeners. The
 * ringtone and offline-cache entries are off for this station.
 */
public class Radio261432 extends AndromoActivity implements
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener, View.OnClickListener {

	/**
	 * One helper shared by every instance; isParentReachable asks it with "material".
	 */
	private static AndromoActivity.AndromoActivityHelper parentChecker = new AndromoActivity.AndromoActivityHelper();

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onStop, so every use checks it
	 * for null first.
	 */
	private AudioService audioService;
	/**
	 * True only when bindService succeeded, so onStop unbinds just a connection that exists.
	 */
	private boolean serviceBound;
	/**
	 * The list shown here; it is null until the manager answers. While the player plays this
	 * station, it is the player's own object.
	 */
	private Playlist playlist;
	private RecyclerView recyclerView;
	private TextView timeCurrentView;
	/**
	 * Null until onCreateOptionsMenu runs; both refresh-animation methods check it.
	 */
	private MenuItem refreshMenuItem;
	/** A refresh spinner asked for before the options menu existed; onCreateOptionsMenu starts it. */
	private boolean progressPending;
	/** Set on a fresh start: the first track plays once both the list and the player are there. */
	private boolean autoPlayFirst;
	/**
	 * The view inflated for dialog 2 in onCreateDialog. onPrepareDialog and showSection fill it,
	 * so it is only usable once dialog 2 has been created.
	 */
	private View trackInfoView;
	/**
	 * Main-thread handler used to post results that must wait until dialog 3 has been shown.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** The track-info lookup under way, and the track it is for (both cleared by its result). */
	MetadataTask currentTask;
	/**
	 * Set by onContextItemSelected just before showDialog(3); onPrepareDialog reads it to choose
	 * the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * What the track-info dialog (2) shows; filled by showTrackInfo, TrackInfoListener and
	 * ShowTrackInfoRunnable.
	 */
	String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
	/** Where the dialog scrolls to when prepared; 0 (the top) for new content. */
	int trackInfoScrollY;
	/**
	 * True from when a result fills the fields until the user closes dialog 2 with OK or by
	 * cancelling. onPrepareDialog fills dialog 2 only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * The status page of the last stream whose page had no readable status line (codes -1 and -3,
	 * kept by StreamInfoListener).
	 */
	volatile String lastBadHtml;

	/** While paused, each tick toggles the time view. */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			timeCurrentView.setVisibility(timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	});

	/** Shows the playing position; it runs again every second while this station plays. */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Removing any queued copy first keeps a single pending tick, even when
			// updatePlaybackUi calls run directly.
			timeCurrentView.removeCallbacks(this);
			// -1 stands for no position, which is the case whenever the player holds another list.
			int position = isPlaylistPlaying() ? audioService.getPosition() : -1;
			timeCurrentView.setText(position != -1 ? TimeFormatter.format(position) : "0:00");
			// The loop ends by itself once the player pauses, stops or switches lists;
			// updatePlaybackUi starts it again.
			if (isPlaylistPlaying() && audioService.isPlaying()) {
				timeCurrentView.postDelayed(this, 1000L);
			}
		}
	};

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the running AudioService, which get() returns.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// While the player plays this station, the screen shows the player's own list object,
			// so that the modes set here reach it.
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				playlist = audioService.getPlaylist();
				refreshTrackList();
			}
			// autoPlay needs both the list and the service, so it is tried here and in
			// setPlaylist, whichever comes last.
			autoPlay();
			updatePlaybackUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After this, every player action sees null and is skipped.
			audioService = null;
		}
	};

	/**
	 * Follows the player's broadcasts, only while it plays this station's list: another screen's
	 * playback leaves these controls alone.
	 */
	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPlaylistPlaying()) {
				// An error broadcast shows its message in place of the track title.
				if ("com.beltetra.broadcast.ERROR".equals(intent.getAction())) {
					setTrackTitle(intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE"));
				} else {
					updatePlaybackUi();
				}
			}
		}
	};

	/**
	 * Takes the list the manager loaded or expanded; a list that is not (or no longer) saved is
	 * expanded anew. Any error ends the refresh spinner.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.beltetra.Radio261432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				setPlaylist(Radio261432_PlaylistManager.getCurrentPlaylist());
			} else if ("com.beltetra.Radio261432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list, expansion starts, and the spinner runs until
				// PLAYLIST_EXPANDED or ERROR arrives.
				startPlaylistExpansion();
			} else if ("com.beltetra.Radio261432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				setPlaylist(Radio261432_PlaylistManager.getCurrentPlaylist());
				stopRefreshAnimation();
			} else if ("com.beltetra.Radio261432.PlaylistManager.broadcast.ERROR".equals(action)) {
				stopRefreshAnimation();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio261432_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		vs.setLayoutResource(R.layout.radio_controls);
		// NO_ID: the inflated root keeps its own id, music_controls.
		vs.setInflatedId(View.NO_ID);
		// Inflation must come before the findViewById calls below, which look inside the inflated
		// controls.
		vs.inflate();
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		timeCurrentView = (TextView) findViewById(R.id.time_current);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size means that changes to the rows never resize the list view itself.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Don't auto-play if we're restoring state after an orientation change, or if we're coming
		// from the player's notification.
		autoPlayFirst = savedInstanceState == null && !getIntent().getBooleanExtra("fromNotification", false);

		// The manager answers with the list it saved after expanding radio.pls (up to a day old, its
		// default), or with PLAYLIST_NOT_LOADED, and the list is expanded anew.
		Intent loadIntent = new Intent("com.beltetra.Radio261432.PlaylistManager.action.LOAD", null, this, Radio261432_PlaylistManager.class);
		// This is the same file name that startPlaylistExpansion saves to, so a load finds what an
		// earlier expansion wrote.
		loadIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio261432_playlist.json");
		startService(loadIntent);

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// BIND_AUTO_CREATE creates the service if needed; its handle arrives through
		// onServiceConnected.
		Intent serviceIntent = new Intent("com.beltetra.audio.action.START", null, this, AudioService.class);
		serviceBound = bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);

		// Both receivers are registered in onStart and removed in onStop, so broadcasts are
		// followed only while the screen is visible.
		IntentFilter audioFilter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
		audioFilter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioFilter.addAction("com.beltetra.broadcast.POSITION_CHANGED");
		audioFilter.addAction("com.beltetra.broadcast.TRACK_CHANGED");
		audioFilter.addAction("com.beltetra.broadcast.ERROR");
		broadcastManager.registerReceiver(audioReceiver, audioFilter);

		// The manager's broadcasts carry CATEGORY_DEFAULT, which the filter must hold to match.
		IntentFilter playlistFilter = new IntentFilter("com.beltetra.Radio261432.PlaylistManager.broadcast.PLAYLIST_LOADED");
		playlistFilter.addAction("com.beltetra.Radio261432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		playlistFilter.addAction("com.beltetra.Radio261432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		playlistFilter.addAction("com.beltetra.Radio261432.PlaylistManager.broadcast.ERROR");
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinding a connection that was never bound throws, hence the flag.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
		// Cleared here because onServiceDisconnected is not called on a normal unbind.
		audioService = null;
		broadcastManager.unregisterReceiver(audioReceiver);
		broadcastManager.unregisterReceiver(playlistReceiver);
		// The blinker, the position ticks and the spinner all stop, so nothing updates a hidden
		// screen.
		blinker.stop();
		timeCurrentView.removeCallbacks(progressRunnable);
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A lookup still under way must not open its dialog over a destroyed screen.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Shows a new list from the manager. When the player plays the same tracks, it gets the new
	 * list, on the track and in the state it is in.
	 */
	private void setPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist.isSamePlaylist(audioService.getPlaylist())) {
			// If the player is on index 2, for example, the new list also starts at index 2, so
			// playback does not jump.
			newPlaylist.setCurrentIndex(audioService.getPlaylist().getCurrentIndex());
			newPlaylist.playerState = audioService.getState();
			// From here on, the player and the screen hold the same list object.
			audioService.setPlaylist(newPlaylist);
		}
		playlist = newPlaylist;
		refreshTrackList();
		autoPlay();
		updatePlaybackUi();
	}

	private void refreshTrackList() {
		// The adapter is made once, with this screen as all three listeners; later lists only
		// replace its data.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261432));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * Plays the first track once on a fresh start, unless the player plays, or holds paused, this
	 * station or plays another one.
	 */
	private void autoPlay() {
		if (autoPlayFirst && playlist != null && audioService != null) {
			// Cleared before the check, so auto-play is tried at most once per fresh start, even
			// when nothing ends up playing.
			autoPlayFirst = false;
			// Since && binds tighter than ||, this reads isStopped() || (isPaused() &&
			// !isPlaylistPlaying()): a stopped player, or one paused on another list, gets track
			// 0.
			if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying()) {
				playTrack(0);
			}
		}
	}

	/**
	 * Hands this station's list to the player and plays the track at position (PLAY resumes it
	 * when it is the paused one).
	 */
	private void playTrack(int position) {
		if (audioService != null && playlist != null) {
			// The list is handed over before the intent is sent, so the service plays this
			// station's tracks.
			audioService.setPlaylist(playlist);
			// The same player type goes into the field and into the intent extra.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// Sent through startService, which keeps the service running on its own after this
			// screen unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra("com.beltetra.extra.TRACK_INDEX", position);
			intent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
			startService(intent);
		}
	}

	private void sendToPlayer(String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	/**
	 * Determines if this activity's playlist is the one the audio service is playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows the player's state while it plays this station: the track's title (empty once stopped),
	 * play or pause, the time (blinking while paused) and the current row.
	 */
	private void updatePlaybackUi() {
		// While the player plays another list, nothing changes here, so its state never shows on
		// this screen.
		if (!isPlaylistPlaying()) {
			return;
		}
		setTrackTitle(audioService.getNowPlayingText());
		findViewById(R.id.play).setVisibility(audioService.isPlaying() ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(audioService.isPlaying() ? View.VISIBLE : View.GONE);
		// When paused, the time blinks. Otherwise the blinker stops and the time is made visible,
		// since a tick may have left it hidden.
		if (audioService.isPaused()) {
			blinker.start();
		} else {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// Runs one position tick now; the tick reposts itself only while playing.
		progressRunnable.run();
		// All rows are redrawn, so the adapter can mark the current one.
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	private void setTrackTitle(String title) {
		((TextView) findViewById(R.id.track_title)).setText(title);
	}

	/**
	 * Hands a fresh list of the station to the manager, which expands radio.pls into it, saves it
	 * and answers PLAYLIST_EXPANDED.
	 */
	private void startPlaylistExpansion() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio261432/radio_playlist_792495_516441_261432";
		expander.id = getClass().getName();
		// The manager expands the list it holds as current.
		Radio261432_PlaylistManager.setCurrentPlaylist(expander.build());

		Intent intent = new Intent("com.beltetra.Radio261432.PlaylistManager.action.EXPAND", null, this, Radio261432_PlaylistManager.class);
		// The four resource arrays give each track's file, title, description and type for the
		// manager to read.
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261432_track_files);
		intent.putExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261432_track_titles);
		intent.putExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261432_track_descriptions);
		intent.putExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261432_track_types);
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio261432_playlist.json");
		// Saving lets the LOAD in a later onCreate find this list under the same file name.
		intent.putExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner shows until PLAYLIST_EXPANDED or ERROR reaches playlistReceiver.
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			// Cleared once shown, so a recreated menu does not start the spinner a second time.
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// A null action view brings back the plain refresh icon.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Also drops a request still waiting for the menu.
		progressPending = false;
	}

	/**
	 * "Listening to" the track's title, followed by its address when it has one on the web; a
	 * track without a title is named by its address.
	 */
	private String describeTrack(AudioItem item) {
		// For example, the title "Jazz" with a remote uri gives "Jazz" followed by the uri. With
		// no title, the text is just the uri, and the uri is not appended a second time.
		String text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		if (item.isRemote() && !text.equals(item.uri)) {
			text += " " + item.uri;
		}
		return getString(R.string.listening_to, text);
	}

	private void share(String text) {
		// ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}

	/**
	 * Shows a stream's status in the track-info dialog; StreamInfoListener hands it over when the
	 * lookup ends. StreamInfo.empty() (compared by identity) means none, and the server section stays
	 * hidden.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		// The task and the item are cleared first, ending the lookup as the nested listeners do.
		currentTask = null;
		pendingItem = null;
		removeDialog(3);
		trackTitle = item.title;
		trackShoutcast = "";
		if (info != StreamInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackTitle += lineSep + lineSep + info.getSongTitle();
			}
			// Any non-zero status counts as online. The five lines give status, current and unique
			// listeners, peak, maximum and bitrate.
			trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSep + getString(R.string.metadata_bitrate, info.bitrate);
		}
		// A stream has no tags.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		// Every field is set before showDialog(2), because its prepare step reads them.
		showDialog(2);
	}

	/**
	 * The listener of a file's tag lookup: it hands the tags to TrackInfoListener, which shows them
	 * (null when the file has none, or could not be read).
	 */
	private MetadataTask.Listener tagsListener(AudioItem item) {
		// One callback is made per lookup and bound to this item.
		final InfoCallback callback = new TrackInfoListener(this, item);
		return new MetadataTask.Listener() {
			@Override
			public void onMetadataLoaded(String title, String artist, String album, String year) {
				TrackInfo info = new TrackInfo();
				info.artist = artist;
				info.album = album;
				info.year = year;
				// The tags count as missing only when all three are null; a single present tag
				// sends the info with the others left null.
				callback.onTrackInfo(artist == null && album == null && year == null ? null : info);
			}
		};
	}

	/**
	 * Shows one section (heading, rule and text) of the track-info dialog, or hides it when the text
	 * is empty.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// Null and empty text both hide the heading, the rule and the text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info, dialog 3 shows progress while the track info is being
		// retrieved.
		switch (id) {
			case 2: {
				// Kept in trackInfoView for onPrepareDialog, and inflated with no parent because
				// the dialog attaches it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Either way of closing clears the flag, so a later prepare does
								// not refill old content.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Back or an outside touch counts as closing too.
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3: {
				// Indeterminate, since the lookup reports no progress.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the lookup, so its result
						// never opens the info dialog.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
						}
						pendingItem = null;
						// Removed rather than dismissed, so the next showDialog(3) creates the
						// dialog anew through onCreateDialog.
						removeDialog(3);
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The views are filled only while showingTrackInfo is set by a result.
		if (id == 2 && showingTrackInfo) {
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			// A null or empty title shows the no-title string instead.
			title.setText(trackTitle == null || trackTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackTitle);
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// Posted so the scroll happens after the dialog lays out; scrolling earlier would be
			// clamped to 0.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == 3) {
			// Dialog 3 starts the lookup each time it is prepared. Its results come in the nested
			// listeners; the two found at once are posted, because dialog 3 is shown only after this.
			AudioItem item = pendingItem;
			if (item == null) {
				// A recreated screen restores the dialog without the track it was for.
				handler.post(new ShowTrackInfoErrorRunnable(this));
			} else if (item.type.isLiveStream()) {
				StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(this, item));
				currentTask = task;
				// The item's uri is the address the task queries.
				task.execute(item.uri);
			} else if (item.isAsset()) {
				try {
					// Asset paths are relative to the list's folder; for example, folder "a" and
					// uri "b.mp3" open "a/b.mp3".
					AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
					AssetInfoTask task = new AssetInfoTask(tagsListener(item));
					currentTask = task;
					task.execute(afd);
				} catch (IOException e) {
					// Shows what is known without the file.
					handler.post(new ShowTrackInfoRunnable(this, item));
				}
			} else {
				// Any other item is read from its uri by MetadataLoader.
				MetadataLoader task = new MetadataLoader(tagsListener(item));
				// Each branch stores its task, so cancelling dialog 3 or destroying the screen can
				// stop it.
				currentTask = task;
				task.execute(item.uri);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The item is kept so the spinner can later replace its action view.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (progressPending) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.stop) {
			if (audioService != null) {
				// Stop goes to the player even when it plays another station.
				sendToPlayer(audioService.getStopAction());
			}
		} else if (id == R.id.share) {
			// The track the player holds (of any station), else this list's current one.
			AudioItem track = audioService != null && audioService.hasCurrentTrack() ? audioService.getCurrentItem()
					: playlist != null ? playlist.getCurrentItem() : null;
			// With no track at all, the share text names the app instead.
			share(track != null ? describeTrack(track)
					: getString(R.string.listening_to, AppUtils.getAppName(this, AppUtils.getAccentColor(this))));
		} else if (id == R.id.refresh) {
			startPlaylistExpansion();
		} else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
			// While this station plays, the player holds this very list, so the modes reach it.
			if (playlist != null) {
				playlist.shuffleMode = id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			}
		} else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
			if (playlist != null) {
				// Any repeat item other than all or single means off.
				playlist.repeatMode = id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
						: id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else {
			// Unhandled items go to the superclass, which decides the return value.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Handler for the click events in the player controls.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (playlist != null) {
				// Play starts at the list's current index; playTrack does nothing without a
				// service.
				playTrack(playlist.getCurrentIndex());
			}
		} else if (audioService == null) {
			return;
		} else if (viewId == R.id.pause) {
			sendToPlayer(audioService.getPauseAction());
		} else if (viewId == R.id.stop) {
			sendToPlayer(audioService.getStopAction());
		} else if (viewId == R.id.prev || viewId == R.id.next) {
			// When this list is playing, Previous and Next go to the player. Otherwise only the
			// list's own selection moves.
			if (isPlaylistPlaying()) {
				sendToPlayer(viewId == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
			} else if (playlist != null) {
				if (viewId == R.id.prev) {
					playlist.previous();
				} else {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		} else if (viewId == R.id.indicator_shuffle && playlist != null) {
			// shuffle is the new state: sequential becomes shuffle, and anything else becomes
			// sequential.
			boolean shuffle = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
			playlist.shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			Toast.makeText(this, shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
		} else if (viewId == R.id.indicator_repeat && playlist != null) {
			// Off, then the current song, then all songs.
			Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
			// With three modes, for example, ordinal 2 becomes (2 + 1) % 3 = 0, wrapping back to
			// the first.
			playlist.repeatMode = modes[(playlist.repeatMode.ordinal() + 1) % modes.length];
			// The messages are indexed by ordinal, so they must follow the enum's declared order.
			int[] messages = { R.string.repeat_is_off, R.string.repeating_current_song, R.string.repeating_all_songs };
			Toast.makeText(this, messages[playlist.repeatMode.ordinal()], Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPlaylistItemClick(int position) {
		// Negative positions, such as a row without an adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Adds the track-info and share entries to a row's context menu; the group id names the entry
	 * and the item id carries the position.
	 */
	@Override
	public void onCreatePlaylistItemContextMenu(ContextMenu menu, int position) {
		// With no list, or no item at that position, the menu stays empty.
		AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Group 6 is track info and group 4 is share; onContextItemSelected reads them back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position stored when the menu was built.
		AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;

		if (audioItem != null && item.getGroupId() == 6) {
			// pendingItem must be set before showDialog(3), whose prepare step starts the lookup
			// for it.
			pendingItem = audioItem;
			showDialog(3);
		} else if (audioItem != null && item.getGroupId() == 4) {
			share(describeTrack(audioItem));
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Applies the toolbar swatch colors to the player controls (-1: no such color).
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			findViewById(R.id.music_controls).setBackgroundColor(color);
		}
		if (textColor != -1) {
			// Each control icon is tinted with SRC_IN, so it keeps only its shape and takes the
			// text color.
			for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next }) {
				((ImageView) findViewById(id)).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
			((TextView) findViewById(R.id.track_title)).setTextColor(textColor);
			timeCurrentView.setTextColor(textColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio261432_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Hands a StreamInfoTask outcome for one item to the enclosing screen. A result goes to
	 * showTrackInfo, which also clears the task and the pending item.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {

		final Radio261432 activity;
		final AudioItem item;

		@Override
		public final void onStreamInfo(StreamInfo streamInfo) {
			activity.showTrackInfo(item, streamInfo);
		}

		@Override
		public final void onError(String html, int error) {
			// Only a bad or missing status page keeps the returned HTML in lastBadHtml. Every other
			// code is ignored.
			switch (error) {
				default:
					// Returning here skips the store below.
					return;

				case StreamInfoTask.ERROR_BAD_STATUS:
				case StreamInfoTask.ERROR_NO_STATUS:
					activity.lastBadHtml = html;
					break;
			}
		}

		StreamInfoListener(Radio261432 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Finishes a tag lookup. It removes dialog 3 and fills the fields from the item and the tags,
	 * using empty strings when there are none. It then clears the task and the pending item and
	 * opens dialog 2.
	 */
	static final class TrackInfoListener implements InfoCallback {

		final Radio261432 activity;
		final AudioItem item;

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 goes first, so only dialog 2 remains showing.
			activity.removeDialog(3);
			activity.currentTask = null;
			activity.trackTitle = item.title;
			if (trackInfo != null) {
				activity.trackArtist = trackInfo.artist;
				activity.trackAlbum = trackInfo.album;
				activity.trackYear = trackInfo.year;
			} else {
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
			}
			activity.trackShoutcast = "";
			activity.trackDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.pendingItem = null;
			activity.showDialog(2);
		}

		TrackInfoListener(Radio261432 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Posted when an asset cannot be opened. It ends the lookup the same way, showing only the
	 * item's title and description.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {

		final Radio261432 activity;
		final AudioItem item;

		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.currentTask = null;
			activity.pendingItem = null;
			activity.trackTitle = item.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
			activity.trackShoutcast = "";
			activity.trackDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}

		ShowTrackInfoRunnable(Radio261432 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Posted when dialog 3 is prepared with no pending item. It closes dialog 3 and tells the user
	 * with a long toast.
	 */
	static final class ShowTrackInfoErrorRunnable implements Runnable {

		final Radio261432 activity;

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		ShowTrackInfoErrorRunnable(Radio261432 activity) {
			this.activity = activity;
		}
	}
}
