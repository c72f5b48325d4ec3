/*
 * Runs a radio playlist screen. It gets a playlist either by building it from track resource
 * arrays or by asking a separate playlist manager service to load or expand it, shows it in a
 * RecyclerView, and controls playback by sending play, pause, stop, next and previous intents to a
 * bound audio service. The playlist manager, the audio service and the ringtone service report
 * back through local broadcasts, and the inner receivers turn those into updates of the title,
 * time, seek bar, play/pause buttons and list rows. Once attached, the activity and the service
 * hold the same Playlist object, so index, shuffle and repeat changes made here reach playback.
 * Binding and receiver registration happen in onStart and are undone in onStop, and onCreate must
 * set up the local broadcast manager before them. A long-press menu on each track leads to a track
 * info dialog, sharing, cache actions, and ringtone setting behind storage and write-settings
 * permission checks.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onPlaylistItemClick and long-presses arrive in
 * onCreatePlaylistItemContextMenu.
 */
public class Radio230804 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{

	// *******************************************************************
	// Constants
	private static final int CONTEXT_MENU_GROUP_IDS_START = 1;
	/**
	 * Track info sits outside the 1 to 4 range, and onContextItemSelected tests for it before its
	 * switch.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Ids for showDialog. The getting-info progress dialog starts the fetch in onPrepareDialog and
	 * is removed and replaced by the track info dialog when results arrive.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Name of the file that the playlist manager loads, saves and writes after expanding; every
	 * load, save and expand intent in this class passes it.
	 */
	protected static final String PLAYLIST_FILENAME = "Radio230804_playlist.json";

	private static final String ANALYTICS_TYPE = "Radio";

	/**
	 * Request codes 1 to 3 are also stored in pendingPermissionCode, and they select the ringtone
	 * type once storage permission is granted.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for startActivityForResult on the system write-settings screen;
	 * onActivityResult acts only on this code.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;



	// *******************************************************************
	// Fields

	private static boolean enabled = true;

	// parent activity lookup
	private static AndromoActivity.AndromoActivityHelper activityHelper = new AndromoActivity.AndromoActivityHelper();

	// background color of the music controls
	private int toolbarColor;

	// text shown in the track title view
	private String statusText;

	// interface to background service
	private AudioService audioService;

	// event broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered. onStart creates
	 * and registers it, and onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// interface to the cache service
	private boolean cacheServiceBound;
	/**
	 * Set only by cacheConnection. isCachedFileAvailable, CacheSyncTask and several context menu
	 * actions fall back to another path or do nothing when it is null.
	 */
	private AudioCacheService cacheService;

	// interface to local broadcast service
	private LocalBroadcastManager localBroadcast;

	/**
	 * Cancelled with interruption and set to null in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// track info view from dialog
	private View trackInfoView;

	// track info dialog contents
	int trackInfoScrollY;
	/**
	 * Track info dialog contents. fillStreamTrackInfo or the metadata listener fill them,
	 * onPrepareDialog reads them, and onSaveInstanceState saves them so the dialog shows the same
	 * text after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// track whose info is being fetched
	AudioItem trackInfoItem;
	/**
	 * Task that fetches track info. It is non-null only while a fetch runs, and it is cancelled by
	 * the progress dialog's cancel listener and by onDestroy.
	 */
	MetadataTask infoLoader;
	/**
	 * Uri of the last live stream whose info fetch returned StreamInfo.empty(). onPrepareDialog
	 * skips a new fetch for that same uri, and the value is saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports the resource arrays as expandable. In that case the
	 * list comes from the playlist manager, the refresh action is shown, the list is saved in
	 * onStop and ads refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a first creation that was not launched from a notification. It is cleared after
	 * the first autoplay attempt, in onServiceConnected or refreshTrackList, whichever is the
	 * first to have both the playlist and the service.
	 */
	private boolean autoPlayFirst;

	// set to true if we are retaining our non-configuration state
	private boolean retainingInstance;

	// recyclerview support
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// refresh action support
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spin was requested before the refresh menu item existed; onCreateOptionsMenu then
	 * starts the spin. Saved as StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up. Its OK button or cancel clears it, it is saved
	 * across recreation, and while it is true onCreate requests a load with max age 0.
	 */
	boolean showingTrackInfo;

	// the playlist
	private Playlist playlist;

	private AudioCacheManager cacheUpdateListener;

	// controls
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * -1 means not yet resolved; onCreate replaces it with the accent color.
	 */
	int defaultColor = -1;

	// permission handling
	private int pendingPermissionCode = -1;
	/**
	 * -1 means no request is pending. pendingRingtoneType holds the track index given to
	 * setRingtoneWithPermission or requestWriteSettingsPermission, not a RingtoneManager type.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// keep track of a toast so it can be reused
	private Toast toast = null;

	private int textColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * serviceBound is set in onServiceConnected. serviceStarting is set when bindService is called
	 * and stays true until onStop. Together they keep onStart from binding twice and tell onStop
	 * that it must unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * These flags gate the context menu entries and their handlers. With ringtone, notification
	 * and alarm false here, only track info and sharing are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Visibility applied on the next blink tick; it is flipped after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 when there is none; it is reset to -1
	 * once it has been played.
	 */
	private int autoPlayTrack = -1;


	// *******************************************************************
	// Service Connections

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// When binding completes, this aligns the two playlists. If the service already holds a
		// non-empty list that is the same list, the activity switches to the service's copy so
		// both share one object. If the service holds no list or an empty one, our list is handed
		// to it, and a different non-empty service list is left alone. Autoplay needs both the
		// service and the playlist, so it runs here or in refreshTrackList, whichever happens
		// last.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// get interface to audio service
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			showsPlaybackTime();

			// sync media button state
			updateNowPlaying();

			// blink the time while paused
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// check for existing playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// switch to the service's copy of the same list
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// The adapter is pointed at the same object, so the rows show the index
						// and state that the service is changing.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(usesCache());
						usesCache();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// no service playlist - give service reference to our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(usesCache());
				}

				usesCache();

				// autoPlayTrack takes priority over autoPlayFirst. Both are cleared so that
				// refreshTrackList does not start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}

				// Playback already running, or paused on this same playlist, is not interrupted.
				if (autoPlayFirst)
				{
					// Because && binds tighter than ||, the test reads as stopped, or paused on
					// another list.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches the cache service to its shared cache file before requesting the load
	 * of this screen's cache file. On disconnect, clears the bound flag and the cache listener.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.requestLoad("Radio230804_cache.dat");
			usesCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheUpdateListener = null;
			usesCache();
		}
	};

	/**
	 * Each tick shows or hides the time view, which makes the elapsed time blink while paused.
	 * stopBlinking ends this and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeView != null)
			{
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// progress update runnable to update the player progress
	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the seek bar and the time, or only the time when there is no seek bar. It
		// re-posts itself after 1000 ms only while the service reports playing, so the loop ends
		// by itself on pause or stop.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// set the current playback seek position
					int position = audioService.getPosition();
					// A position of -1 is treated as no position, and the time then shows 0:00.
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

					// loop the runnable
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}

				showsPlaybackTime();

				// set the current playback time text
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(formatTime(position));
				}
				else
				{
					setTimeText("0:00");
				}

				// loop the runnable
				if (audioService.isPlaying())
				{
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	/**
	 * Stores the text in statusText even when no view is found, so it can be saved in
	 * onSaveInstanceState and shown again after recreation. The view is looked up lazily because
	 * onStop and playTrack clear the reference.
	 */
	private void setTitleText(String status)
	{
		// save status text
		statusText = status;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null) titleView.setText(status);
	}

	/**
	 * Looks up the time view on first use, and drops the text if the layout has no such view.
	 */
	private void setTimeText(String status)
	{
		// set current playback time text
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setText(status);
	}

	// *******************************************************************
	// Action Bar menu handlers

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// rc stays false for unhandled ids and for the shuffle cases, so those items also reach
		// the superclass handler.
		boolean rc = false;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rc = true;
				break;

			// Stores the list scroll position, then asks the playlist manager to rebuild the list
			// from resources. The spinner started by expandPlaylist runs until PLAYLIST_EXPANDED
			// or an expanding error arrives.
			case R.id.refresh:
			{
				// save list position to preferences
				savePreferences();
				// expand playlist
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				rc = true;
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rc = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rc = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rc = true;
				}
				break;

			// The share text comes from these sources, in order: the service's now-playing text
			// plus the uri of a remote current track; otherwise the label of this playlist's
			// current item; otherwise the app name. Example: now-playing text Jazz Hour on a
			// remote track gives the listening_to text for Jazz Hour, a space, then the track uri.
			case R.id.share:
			{
				// get extra text if available
				String extraText = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					// get title from service
					String serviceTitle = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
						extraText = getString(R.string.listening_to, serviceTitle);
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote())
					{
						if (extraText.length() > 0) extraText += " ";
						extraText += currentTrack.uri;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Reached only when the service has no current track. buildTrackLabel already
					// wraps the label in the listening_to text.
					extraText = buildTrackLabel(playlist.getCurrentItem());
				}

				if (extraText.length() == 0)
				{
					extraText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, extraText);
				startActivity(intent);
				rc = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				rc = true;
				break;
		}

		if (!rc)
			rc = super.onOptionsItemSelected(item);

		return rc;
	}


	/**
	 * Creates the adapter on the first call and afterwards swaps the new playlist into it. It then
	 * restores the scroll position saved by savePreferences and runs any pending autoplay once
	 * both the playlist and the service exist.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// first time setup
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230804);
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// restore saved list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// if an autoplay track was requested, play it
		if (playlist != null && audioService != null)
		{
			// Same rule as in onServiceConnected: play only when the service is stopped or paused
			// on another list. The requested index is cleared either way.
			if (autoPlayTrack >= 0)
			{
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}

			else
			{
				if (!autoPlayFirst)
					return;

				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
					playTrack(0);
			}

			autoPlayFirst = false;
		}
	}


	// *******************************************************************
	// Button handling (play, pause, etc)

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();

			// Play hands our playlist to the service and starts its current index, or index 0
			// without a playlist, so pressing play switches the service over to this list.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.beltetra.extra.TRACK_INDEX", playTrack);
					intent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (viewId == R.id.prev)
			{
				// Previous and next go through the service only when it holds this list. Otherwise
				// only the local index moves and the list is redrawn, so the next play starts from
				// the new position.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
				// mode reads as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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
	}


	// *******************************************************************
	// Tap on a track in the list

	@Override
	public final void onPlaylistItemClick(int trackIndex)
	{
		// Negative indices are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}



	@Override
	protected void onResume()
	{
		super.onResume();
	}



	// *******************************************************************
	// Bind/unbind to service when activity client enters/exits foreground

	@Override
	protected void onStart()
	{
		// Binds the audio service with a START intent and registers the three local receivers, so
		// localBroadcast must already have been set by onCreate. The updateNowPlaying call at the
		// end does something only if the service was already connected.
		super.onStart();

		// get the player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to audio service
		if (!serviceBound && !serviceStarting)
		{
			// Marked before bindService, so a repeated onStart during the asynchronous bind does
			// not bind again.
			serviceStarting = true;
			Intent intent = new Intent("com.beltetra.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// init background audio receiver
		if (audioReceiver == null)
		{
			// The audio receiver listens for state, now-playing text, position, track and error
			// broadcasts, but it does nothing with track changes.
			IntentFilter filter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
			filter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beltetra.broadcast.POSITION_CHANGED");
			filter.addAction("com.beltetra.broadcast.TRACK_CHANGED");
			filter.addAction("com.beltetra.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, filter);
		}

		// init ringtone action receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.beltetra.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.beltetra.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		// init playlist action receiver
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.beltetra.Radio230804.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.beltetra.Radio230804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.beltetra.Radio230804.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.beltetra.Radio230804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beltetra.Radio230804.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		updateNowPlaying();
	}

	/**
	 * Undoes onStart: it stops blinking, saves an expandable playlist, cancels the cache sync,
	 * unbinds the service and unregisters every receiver. titleView and seekBar are cleared so
	 * they are looked up again, which also makes the next updateNowPlaying rewrite the title.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		blinker.stop();

		// save an expandable playlist unless a save is already running
		if (playlistExpandable && !Radio230804_PlaylistManager.isSaving(this))
			savePlaylist();

		// stop cache refresh task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind audio service
		if (serviceBound || serviceStarting)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// close receivers
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	// *******************************************************************
	// ActionBar refresh button animation

	private void startRefreshAnimation()
	{
		// without a menu item yet, remember to start once it exists
		if (refreshMenuItem != null)
		{
			// Swaps the refresh icon for an indeterminate progress view; refreshSpinning is
			// cleared because the request has now been served.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Restores the normal refresh icon and drops any pending spin request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshSpinning = false;
	}


	// *******************************************************************
	// Options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate main options menu
		MenuInflater menuInflater = getMenuInflater();
		// Share is pinned to the action bar when shareVisible is set, and removed otherwise.
		// Refresh is kept only when needRefreshAction is set, and a spin requested before the menu
		// existed starts here.
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// make share button visible if appropriate
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			// remove menu item completely from menu
			menu.removeItem(R.id.share);

		// save reference to the refresh menu item (if not visible, save a null reference)
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}



	// *******************************************************************
	// Static methods and subclasses

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_TYPE;
	}

	/**
	 * Builds the analytics event name from ANALYTICS_TYPE, so Radio gives radio_event.
	 */
	private static String getEventName()
	{
		return ANALYTICS_TYPE.toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The candidate parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio230804_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Fixed feature switches for this screen: listener count off, playback time and now-playing
	 * text on, cache off.
	 */
	private static boolean showsListenerCount()
	{
		return false;
	}

	private static boolean showsPlaybackTime()
	{
		return true;
	}

	private static boolean showsNowPlayingText()
	{
		return true;
	}

	private static boolean usesCache()
	{
		return false;
	}

	/**
	 * Repeat mode applied to every loaded or expanded playlist; it overrides whatever mode the
	 * list carried.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	// *******************************************************************
	// Saving and loading the playlist

	private void expandPlaylist()
	{
		// intent to call upon service
		Intent intent = new Intent("com.beltetra.Radio230804.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio230804_PlaylistManager.class);

		// set other properties
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The expander starts empty. The intent carries only the resource ids of files, titles,
		// descriptions and types, and the manager fills in the tracks from them. The id is this
		// class's name, the same id that onCreate gives to a list it builds directly.
		expander.path = "Radio230804/radio_playlist_792495_516441_230804";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// send playlist to service
		Radio230804_PlaylistManager.setCurrentPlaylist(expander.build());

		// tell the service to start expanding and then save it
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio230804_track_files);
		intent.putExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio230804_track_titles);
		intent.putExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio230804_track_descriptions);
		intent.putExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio230804_track_types);
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The list is handed over through the manager's static setCurrentPlaylist before the
		// intent starts, because only resource ids travel in the intent. SAVE_AFTER_EXPANDING asks
		// for the result to be saved under PLAYLIST_FILENAME, and the PLAYLIST_EXPANDED handler
		// below does not save again.
		startService(intent);

		// start the refresh button spinner
		startRefreshAnimation();
	}

	/**
	 * Uses the same handoff as expandPlaylist: setCurrentPlaylist must run before startService so
	 * that the manager saves this playlist under PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.beltetra.Radio230804.PlaylistManager.action.SAVE", null, this,
				Radio230804_PlaylistManager.class);
		// send filename to service
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// send playlist to service
		Radio230804_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads the mode from our playlist, else from the service, else uses SEQUENTIAL. The load
	 * handlers call it before replacing playlist, so a newly loaded list keeps the old list's
	 * shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	// merge the service's playback position into a newly loaded playlist and hand it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// There are three cases. With no service list, the new list is attached as it is. With a
		// service list that matches our current one, only the player state is copied before
		// attaching. With a service list that is the same list as the new one, the current index
		// is carried over; any other service list leaves the service untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.initialize();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// use current track from service
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service index is trusted only if it points at the item the service is
					// actually playing. Otherwise the item is looked up in the new list by item,
					// then by uri. Example: the service sits on index 4 and a reload moved that
					// track to index 2, so indexOf returns 2 and the new list's current index
					// becomes 2.
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						// look the track up in the new list
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}

				// set player state from service
				newPlaylist.playerState = audioService.getState();
			}

			// attach new playlist to the service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * Marks the track as current, then takes the item from the adapter rather than from the
	 * playlist. If no item comes back, because the index is bad or there is no adapter, nothing is
	 * sent. recyclerView is dereferenced here, so onCreate must have found it.
	 */
	private void playTrack(int trackIndex)
	{
		// mark this as current
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		// get audio item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Autoplay is switched off for an explicit track choice.
			audioService.setAutoPlay(false);

			// send intent to service to set track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.beltetra.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing titleView makes updateNowPlaying write the new title.
			titleView = null;

			// if service is not bound, bind it - else update current track
			if (!serviceBound)
			{
				// If the service is not yet bound, the play intent itself is reused for binding,
				// and onServiceConnected then refreshes the controls.
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
		}
	}


	/**
	 * Saves the first fully visible row into this activity's private preferences, plus the player
	 * state and current index when a playlist exists; commit writes synchronously. Called from
	 * onPause and before a refresh.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// get current first visible position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, and 0 is stored instead.
			if (listIndex == -1) listIndex = 0;

			// store list position to preferences
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Acts only when the service holds this playlist. The title is written only when titleView is
	 * null, which is the case after onStop or playTrack; otherwise the broadcasts keep it current.
	 * The progress loop is restarted when the service is playing and a time view exists.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			// check the service playing state
			if (audioService.hasCurrentTrack())
			{
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null)
				{
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// update play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True whenever the service holds this same list, whatever its playback state. The receivers
	 * and controls use it to ignore playback from other screens.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns false for a null uri, so a null uri never starts a stream fetch. Otherwise it is
	 * true unless the uri matches the last failed fetch.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Asks the cache service for the file path and checks that the file exists. Returns false when
	 * the cache service is unbound or the name is empty.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the title followed by album, artist and year in parentheses, joined by commas in that
	 * order and skipping blank parts; a remote item gets its uri after a space. Example: title
	 * Song, album Live, no artist and year 1999 give Song (Live, 1999). With no title, the uri
	 * alone is used. The result always goes through the listening_to format, even when the label
	 * is empty.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackLabel = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", ";
							title += artist;
						}
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				trackLabel = title;

				if (item.isRemote())
				{
					if (trackLabel.length() > 0) trackLabel += " ";
					trackLabel += item.uri;
				}
			}

			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					trackLabel = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Sets the mode on our list and on the service's list, which may be the same object, and
	 * stores it under PLAYLIST_MODE in the shared audio preferences. Menu calls pass a null
	 * message and change the mode silently, while indicator taps show a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// set mode
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		// store it as a preference
		SharedPreferences preferences = getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// display as toast message
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Follows the same pattern as setShuffleMode, but the service side goes through
	 * audioService.setRepeatMode and the value is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// set mode
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// store it as a preference
		SharedPreferences preferences = getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// display as toast message
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * When both buttons are found, exactly one is visible: pause only while the service is playing
	 * this list, play otherwise. The buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// adjust visibility of Play and Pause buttons
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

		// get reference to Play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// get reference to Pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On Android 6.0 and later, writing system settings needs a grant from the user on the system
	 * settings screen; earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * The time view is forced visible so that a stop in mid-blink cannot leave it hidden. Without
	 * a time view, the blinker is not stopped.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeView != null)
		{
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the seek bar, if there is one, and the time text back to zero when playback stops.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}



	// *******************************************************************
	// Subclasses

	// receives broadcast intents from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service holds this list, so playback started from
		 * another screen does not change this one. The state name is parsed with valueOf, so an
		 * unknown name throws IllegalArgumentException and a missing one throws
		 * NullPointerException.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			// only take actions if the playlist we started is active in the service
			if (!isPlayingPlaylist())
				return;

			if ("com.beltetra.broadcast.STATE_CHANGED".equals(intentName))
			{
				String stateName = intent.getStringExtra("com.beltetra.extra.STATE");
				intent.getIntExtra("com.beltetra.extra.PLAYER_TYPE", 0);

				// show state information
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the pause button ahead of playback and resets the progress
					// display.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// Stopped clears the title, but leaves the no_track placeholder in place.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// reset title text unless it shows the no-track text
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					case Playing:
						showsListenerCount();
						showsPlaybackTime();
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and makes the elapsed time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// update list indicators
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after any state change so their playing indicators follow the
				// service.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// With a seek bar, both the bar and the time move; without one, only the time text
			// changes. A missing extra reads as position 0.
			if ("com.beltetra.broadcast.POSITION_CHANGED".equals(intentName))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
					return;
				}

				showsPlaybackTime();
				int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(position));
				return;
			}

			if ("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName))
			{
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.beltetra.extra.NOW_PLAYING_TEXT");
				// Example: a stopped service that reports Song A, while the title shows something
				// other than no_track, gives an empty title. A null or empty text gives the
				// no_track placeholder.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// clear the text while stopped unless it shows the no-track text
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTitleText(nowPlayingText);
				return;
			}

			// TRACK_CHANGED is not handled. An ERROR broadcast puts its message in the title when
			// one is given.
			if (!"com.beltetra.broadcast.TRACK_CHANGED".equals(intentName)
					&& "com.beltetra.broadcast.ERROR".equals(intentName))
			{
				String errorText = intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTitleText(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			usesCache();
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// brings the cache states of the playlist items up to date
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio230804 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Reconciles each playlist item's cache entry with the files on disk and with playback,
		 * and returns whether any entry changed. The loops stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean hasChanged = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// get preferences
				boolean keepFiles = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, comparisons use AudioItem.empty() instead of
					// the service's current item.
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean thisIsPlaying = audioItem.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A completed entry stays complete only if files are kept and the
								// file exists.
								if (cacheItem.complete)
								{
									// drop completed items whose file is gone
									if (!(keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setComplete(uri, false);
										hasChanged = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry becomes complete when the file is kept
									// and present, and otherwise resets to NONE.
									if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setComplete(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									hasChanged = true;
								}

								// queued item - start downloading if autoload enabled
								CacheItem.CacheState status = cacheItem.state;
								// The state read here is the one from before the changes above.
								// Queued items start downloading only when auto-download is on and
								// the item is downloadable and not a live stream.
								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.downloadFile(audioItem.uri);
									}
								}

								else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) && (!playingThisList || !thisIsPlaying))
								{
									// Entries marked PLAYING or STREAMING that are not the
									// service's current track fall back to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}

							// update currently playing item from audio service playback state
							if (playingThisList && thisIsPlaying)
							{
								// The current track's entry mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED when paused.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									hasChanged = true;
								}

								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks run. Unchanged items are
					// skipped with continue, so hasChanged is set only after an actual update.
					int trackCount = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.complete)
								{
									if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.cacheService.setComplete(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setComplete(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								hasChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(hasChanged);
		}

		// executed on UI thread
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean hasChanged = (Boolean) result;
			// The list is redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && hasChanged && activity.recyclerView != null)
			{
				// show updated cache information
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * A color of -1 means the text color is taken from the toolbar theme; if that theme attribute
	 * is missing, textColor keeps its current value. Play, pause, stop, title and time are tinted
	 * with textColor. onCreate calls this with -1, and onToolbarSwatchReady calls it later with
	 * the swatch color.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				// text color of the toolbar theme
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				textColor = color;
			}
		}
		else
		{
			// color explicitly specified
			textColor = color;
		}

		// set default tint color
		tintColor = textColor;

		// get icon tint color
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			tintColor = ThemeUtils.getIconTintColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
		}

		// get controls
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) title.setTextColor(textColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(textColor);
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}


	// results of setting a ringtone
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			// results are not shown to the user
			if (!"com.beltetra.SetRingtoneService.RINGTONE_SET".equals(intentName))
			{
				"com.beltetra.SetRingtoneService.ERROR".equals(intentName);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameId);
	}

	/**
	 * Each menu item carries the track position as its item id and the action as its group id, and
	 * onContextItemSelected decodes them. An invalid position adds nothing. A null item gets the
	 * generic header and no track info entry, and the ringtone entry also needs a phone service.
	 */
	@Override
	public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			// get audio item
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// add menu item for getting track information
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// create dialog choices
			if (ringtoneAllowed && hasPhoneService())
				menu.add(CONTEXT_MENU_GROUP_IDS_START, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(CONTEXT_MENU_GROUP_IDS_START + 1, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(CONTEXT_MENU_GROUP_IDS_START + 2, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(CONTEXT_MENU_GROUP_IDS_START + 3, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService()
	{
		// Wi-Fi only devices report no phone type
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Decodes the item id as the track index and the group id as the action; an id of -1 goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int track = item.getItemId();

		if (track == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		if (group == CONTEXT_MENU_GROUP_TRACK_INFO)
		{
			// show track info dialog
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					// trackInfoItem must be set before showDialog, because onPrepareDialog reads
					// it to start the fetch.
					showDialog(DIALOG_ID_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (group)
		{
			case CONTEXT_MENU_GROUP_IDS_START:
				// set item as ringtone
				if (ringtoneAllowed)
				{
					// Write-settings access is checked first. When it is missing, the system
					// settings screen is offered and onActivityResult resumes the flow. Storage
					// permission is then handled by setRingtoneWithPermission.
					if (canWriteSettings())
						setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, track);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, track);
				}
				return true;

			case CONTEXT_MENU_GROUP_IDS_START + 1:
				// set item as notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, track);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, track);
				}
				return true;

			case CONTEXT_MENU_GROUP_IDS_START + 2:
				// set item as alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, track);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, track);
				}
				return true;

			case CONTEXT_MENU_GROUP_IDS_START + 3:
				// share selected item
				if (shareAllowed)
				{
					// Shares the item's label, or shows a toast when the playlist or the item is
					// missing.
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null)
						{
							String contentText = buildTrackLabel(audioItem);
							if (contentText.length() == 0)
							{
								contentText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, contentText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;

			// Wraps a play request for this track in a PendingIntent and hands it to the cache
			// download. The play intent also carries a PendingIntent that reloads
			// PLAYLIST_FILENAME through the playlist manager.
			case 11:
				// download the track and play it when ready
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Separate request codes from RequestCodes.next keep the play and load
						// PendingIntents distinct, since PendingIntents with equal intents and
						// equal request codes are shared.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.beltetra.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.beltetra.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.beltetra.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.beltetra.extra.PLAYLIST_MANAGER_PREFIX",
								Radio230804_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.beltetra.extra.TITLE", title);
						}
						Intent loadIntent = Radio230804_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.beltetra.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with the same uri and play intent starts the cache service.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;

			case 12:
				// download the track
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			case 13:
				// cancel the download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

			// Both groups play the track, the same way a row tap does.
			case 14:
			case 15:
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the service holds this list and the track is its
			// current one; otherwise the item is still reported as handled.
			case 16:
				// pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;

			case 17:
				// stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;

			case 18:
				// clear the cache entry of the track
				if (audioService != null && playlist != null)
				{
					// For the current track, the service first releases it and then the cache
					// progress resets to 0. For any other track only the progress resets, and only
					// with a bound cache service. Rows are redrawn when something was cleared.
					boolean cleared = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releaseCurrentTrack();
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(track), 0);
						}
						cleared = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(track), 0);
						cleared = true;
					}
					if (cleared)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			case 19:
				// delete the downloaded file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						// Deletes through the bound cache service or, when it is unbound, through
						// a DELETE intent.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.beltetra.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}


	/**
	 * Runs on return from the write-settings screen. If writing is now allowed, the stored
	 * ringtone request continues into the storage permission step; otherwise the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingRingtoneType != -1)
					setRingtoneWithPermission(pendingPermissionCode, pendingRingtoneType);
			}
			else
			{
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Empty grantResults means the request was cancelled. pendingRingtoneType holds the track
	 * index stored earlier. The pending values are cleared afterwards for every request code,
	 * including the ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Stores the request first. If permission is already granted, the ringtone service starts at
	 * once and the request is cleared. Otherwise either a rationale dialog is shown, whose OK
	 * requests permission with the stored code, or permission is requested directly, and the
	 * answer arrives in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int requestCode, int track)
	{
		pendingPermissionCode = requestCode;
		pendingRingtoneType = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio230804.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingRingtoneType = -1;
								break;

							default:
								pendingPermissionCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}

			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}

		else
		{
			// request has already been approved
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_NOTIFICATION:
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_ALARM:
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that the playlist and item exist, that
	 * the item is not a live stream and, for the ringtone type only, that a phone service exists.
	 * Each failure shows its own toast. On success, the item, the playlist folder and the type go
	 * to SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		// start service to download file to specified ringtone type
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (!audioItem.type.isLiveStream())
					{
						// a ringtone needs a phone service
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.beltetra.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// don't try to get the item if it is a live stream
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// can't save file if there is no external storage (SD Card)
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request and asks the user to allow writing system settings. OK opens the system
	 * screen for this package with request code 50, and any other answer or a cancel drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track)
	{
		pendingPermissionCode = requestCode;
		pendingRingtoneType = track;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.beltetra"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
						break;

					default:
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by which; back or outside taps go to
	 * the cancel listener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Handles the playlist manager's results. Loaded or expanded lists replace the current one, a
	 * missing list triggers expansion, and an expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			if ("com.beltetra.Radio230804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName))
			{
				// Computed from the old list before playlist is replaced: the service is
				// re-pointed only if it had no list or held our old one.
				boolean attachToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The repeat mode is forced to getRepeatMode, and shuffle carries over from the
				// old list or the service.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// load the playlist with the saved state parameters
				Playlist loadedPlaylist = Radio230804_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Shows the new list, then saves it back under PLAYLIST_FILENAME.
					refreshTrackList();

					// save the new playlist
					savePlaylist();

					if (attachToService)
					{
						// give service reference to our playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					showsListenerCount();
					showsPlaybackTime();
					updateNowPlaying();

					// blink the time while paused
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}

					usesCache();
				}
				return;
			}

			if ("com.beltetra.Radio230804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName))
			{
				// No stored list came back, so expandPlaylist rebuilds the list from the resource
				// arrays.
				expandPlaylist();
				return;
			}

			// Works like PLAYLIST_LOADED but does not save again, and the spinner stops even when
			// no list was delivered.
			if ("com.beltetra.Radio230804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName))
			{
				boolean attachToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio230804_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					usesCache();
				}

				// stop refresh animation
				stopRefreshAnimation();
				return;
			}

			// Only ERROR broadcasts reach the status check, and a status name that valueOf cannot
			// parse throws IllegalArgumentException. ERROR_EXPANDING stops the spinner; save and
			// load errors change nothing on screen.
			if (!"com.beltetra.Radio230804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)
					&& "com.beltetra.Radio230804.PlaylistManager.broadcast.ERROR".equals(intentName))
			{
				String statusString = intent.getStringExtra("com.beltetra.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; the text color is always
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			// set the background color of the music controls
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}


	// fill the track info fields for a stream
	private void fillStreamTrackInfo(AudioItem item, StreamInfo info)
	{
		// With real info, the current song goes on its own paragraph after the title, and the
		// status text lists online state, current and unique listeners, peak, maximum and bitrate,
		// one per line. Example: station Radio One playing Song X gives Radio One, a blank line,
		// then Song X. Without info, or with the empty object, only the title is shown. Artist,
		// album and year are blanked so onPrepareDialog hides those rows.
		String shoutcastText;
		if (info != null && info != StreamInfo.empty())
		{
			// set title (include song title if available)
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

			// stream status fields
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			// just display the title
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showStreamTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// no longer downloading track info
		infoLoader = null;
		// Called from the stream task's callback or directly, this clears the loader fields at
		// once. It then posts the swap from the progress dialog to the info dialog to the UI
		// thread, and an empty result records the uri in lastBadHtml.
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					// A failed fetch is remembered, so the next request for it skips the fetch.
					if (info == StreamInfo.empty() && isNewBadHtml(item.uri))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		// stop running info task
		if (infoLoader != null)
		{
			infoLoader.cancel(true);
			infoLoader = null;
		}

		// no longer fetching data
		trackInfoItem = null;

		// no longer bound to service
		audioService = null;

		// Cancels a running info fetch and drops the service reference; unbinding has already
		// happened in onStop.
		super.onDestroy();
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// initialize broadcast receivers
		localBroadcast = LocalBroadcastManager.getInstance(this);

		// onCreate sets up the local broadcast manager before onStart needs it. It then inflates
		// the radio controls into the stub, wires the buttons, prepares the list, restores saved
		// state, reads the autoplay extras, and finally builds or requests the playlist.
		setToolbarTitle(R.string.Radio230804_activity_title);

		// inflate controls in ViewStub
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated view keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			// hide view stub if it can't be inflated
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// get button references to handle taps (click)
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// recyclerView is assumed to be present, because the calls below and playTrack dereference
		// it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// set size of all view items to be fixed
		recyclerView.setHasFixedSize(true);
		// set layout to be linear flat list
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = AppUtils.getAccentColor(this);
		}

		// restore saved activity state
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key matches the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoredShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get auto-play parameters from intent
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Autoplay extras count only on first creation, so a recreated activity does not start
			// playback again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launch from a notification gives false, which leaves current playback alone.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// If the manager is still loading from an earlier instance, no second load is started, and
		// the result is expected through the receiver.
		if (!Radio230804_PlaylistManager.isLoading(this))
		{
			// start playlist load if necessary
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio230804_track_types, R.array.Radio230804_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is 0 while track info is shown or being fetched, and otherwise
				// 86400000 ms, which is 24 hours.
				long maxAge = showingTrackInfo || restoredShowingTrackInfo ? 0L : 86400000L;
				Intent loadIntent = new Intent("com.beltetra.Radio230804.PlaylistManager.action.LOAD", null, this,
						Radio230804_PlaylistManager.class);
				loadIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				loadIntent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				// build the playlist from resources
				Playlist.PlaylistExpander listBuilder = new Playlist.PlaylistExpander(this);
				listBuilder.path = "Radio230804/radio_playlist_792495_516441_230804";
				Playlist.PlaylistExpander trackBuilder = listBuilder.addTracks(this, R.array.Radio230804_track_files,
						R.array.Radio230804_track_titles,
						R.array.Radio230804_track_descriptions,
						R.array.Radio230804_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				// get the track list
				refreshTrackList();
			}
		}

		// the playlist manager is already loading a list
		else
		{
			// After recreation these flags came from the saved state; on a fresh start they are
			// recomputed here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio230804_track_types,
						R.array.Radio230804_track_files);
				needRefreshAction = playlistExpandable;
			}

			// restart the refresh button spinner while the list is expanding
			if (Radio230804_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get device rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Passing -1 makes applyToolbarColor take the toolbar theme's text color.
		applyToolbarColor(-1);
	}

	/**
	 * The track info dialog's inflated view is kept in trackInfoView, so onPrepareDialog can fill
	 * it and onSaveInstanceState can read its scroll. Its OK button or a cancel clears
	 * showingTrackInfo. Cancelling the progress dialog stops a running fetch and discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_ID_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// create dialog builder using the inflated view
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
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
						});
				dialog = builder.create();
				break;
			}

			case DIALOG_ID_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoLoader != null)
						{
							infoLoader.cancel(true);
							infoLoader = null;
							trackInfoItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the fetch in progress, the last failed stream, the dialog state and text, the refresh
	 * flags and the title under the keys that onCreate reads back. The scroll offset is read from
	 * the dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// save track info state
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Saves the list position and playback index each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For track info, sets the title, falling back to track_has_no_title. Each optional section is
	 * shown with its heading and divider only when it has text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				// may have no artist, album, or year (e.g. streams)
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position once laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll offset is restored in a post so it applies after layout; this
						// runs only when a description exists.
						if (scrollView != null)
							scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}

		else if (id == DIALOG_ID_GETTING_TRACK_INFO)
		{
			// Starts the fetch for trackInfoItem. Live streams use StreamInfoTask unless the uri
			// failed last time, assets read metadata from the asset file, and other items load
			// metadata from their uri. Results are posted back to swap in the info dialog.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// fetch stream info
					if (isNewBadHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showStreamTrackInfo(item, info);
							}
						});
						infoLoader = streamInfoTask;
						streamInfoTask.execute(item.uri);
						return;
					}

					// A repeat request for a stream that failed before shows the title-only dialog
					// without fetching.
					showStreamTrackInfo(item, StreamInfo.empty());
					return;
				}

				trackInfoItem = item;

				// shows the fetched metadata in the track info dialog
				MetadataTask.Listener metadataListener = new MetadataTask.Listener()
				{
					@Override
					public void onMetadataLoaded(final String title, final String artist, final String album, final String year)
					{
						infoLoader = null;
						trackInfoItem = null;

						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
									// An empty fetched title falls back to the item's own title;
									// onPrepareDialog hides a blank artist, album or year.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_ID_TRACK_INFO);
								}
							});
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					infoLoader = assetTask;
					try
					{
						// located in the playlist's folder
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder when one is set.
						// Example: folder radio and uri a.mp3 give radio/a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

						AssetFileDescriptor afd = getAssets().openFd(path);
						assetTask.execute(afd);
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the dialog still appears, showing only
						// the title and the description.
						e.printStackTrace();
						infoLoader = null;
						trackInfoItem = null;
						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									// show what is known without the file
									removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
									fillStreamTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_ID_TRACK_INFO);
								}
							});
						return;
					}
				}

				MetadataLoader urlTask = new MetadataLoader(metadataListener);
				infoLoader = urlTask;
				urlTask.execute(item.uri);
				return;
			}

			// With no item to fetch, the progress dialog is simply removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						// nothing to fetch
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads refresh on restart only for expandable playlists.
		if (playlistExpandable)
			AdManager.refresh();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
}
