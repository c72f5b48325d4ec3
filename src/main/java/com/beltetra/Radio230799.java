/*
 * Runs a radio playlist screen. It builds or loads the playlist, binds to AudioService, and
 * mirrors the service's state in the play/pause buttons, the title line and the elapsed-time
 * label. When the resource arrays are expandable, the playlist comes from
 * Radio230799_PlaylistManager, which is started with LOAD or EXPAND intents and answers through
 * local broadcasts handled by PlaylistManagerReceiver; otherwise it is built at once from those
 * arrays. Playback commands reach the service as startService intents, and AudioServiceReceiver
 * applies the service's state, position, title and error broadcasts only while the service holds
 * this screen's playlist. The binding and receivers are set up in onStart and torn down in onStop,
 * and shuffle, repeat, scroll position and current track persist in shared preferences.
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

public class Radio230799 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
	/**
	 * Lower-cases the literal and appends "_event", so the result is always "radio_event".
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	/**
	 * The permission flows hold a pending sound request across asynchronous dialogs and the system
	 * settings screen. The code is 1 for ringtone, 2 for notification and 3 for alarm, as
	 * onRequestPermissionsResult maps them, and the item is the playlist row it applies to. -1 in
	 * both means nothing is pending, and every exit path resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestItem = -1;

	/**
	 * ANDed into each menu flag below, so setting this to false turns off every context-menu sound
	 * and share option at once.
	 */
	private static boolean defaultEnabled = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; it is used only to
	 * answer isParentReachable.
	 */
	private static AndromoActivity.AndromoActivityHelper sharedHelper = new AndromoActivity.AndromoActivityHelper();
	/**
	 * Replaced from PodcastPreferences on every onStart, so this initial value only holds until
	 * the first start.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and then reused, so a new message replaces the text of the toast
	 * on screen instead of queueing a second one.
	 */
	private Toast toast = null;

	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and read again by onPrepareDialog
	 * and onSaveInstanceState; it is null until that dialog has been created.
	 */
	private View trackInfoView;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils, and it is passed when the app
	 * name is fetched for share text.
	 */
	int accentColor = -1;
	private int swatchColor;
	/**
	 * Colour used by applyThemeColors for the play, pause and stop icons and for the title and
	 * time text. It is replaced by the toolbar theme's text colour or by the swatch contrast
	 * colour.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int controlTint = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bindService
	 * call still in flight, so onStart does not bind twice. onStop unbinds when either flag is set
	 * and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered. onStart registers
	 * one only when its field is null, and onStop unregisters it and clears the field, so
	 * registrations stay balanced across restarts.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Found lazily by setTimeText. The blinker and progressRunnable also use it, and both do
	 * nothing with it while it is null.
	 */
	private TextView currentTimeView;

	/**
	 * Feature switches for the row context menu. With the literals as written, only share is on,
	 * and the toolbar share action is shown because share is enabled.
	 */
	private boolean ringtoneMenuEnabled = defaultEnabled && false;
	private boolean notificationMenuEnabled = defaultEnabled && false;
	private boolean alarmMenuEnabled = defaultEnabled && false;
	private boolean shareMenuEnabled = defaultEnabled && true;
	private boolean shareActionVisible = (defaultEnabled && true && shareMenuEnabled);
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * Visibility to apply on the next blink tick; it flips after each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Constructed on the thread that creates the activity, so runnables posted to it from task
	 * callbacks run on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when there is none.
	 * It is reset to -1 once it is used, either on service connect or in refreshPlaylistView, so
	 * it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheManager pendingLoadTask;
	private int displayRotation = -1;
	/**
	 * refreshNeeded decides whether the refresh menu item is kept at all. refreshAnimating
	 * remembers that the spinner should run once that item exists, because a load can begin before
	 * the options menu is created. Both flags survive recreation through the saved state.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	/**
	 * True when the track arrays describe a playlist the manager service must expand. It selects
	 * the asynchronous load path in onCreate, the save in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from the notification. The first time both the
	 * service and the playlist are available, track 0 starts if the service is stopped, or paused
	 * on a different playlist, and the flag is then cleared.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	private Playlist playlist;

	/**
	 * State of the two track-info dialogs. It is saved and restored through the instance Bundle:
	 * the texts and scroll offset shown in dialog 2, the item whose info is being fetched
	 * (non-null while dialog 3 waits), and the running fetch task.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackItem;
	MetadataTask trackInfoTask;
	/**
	 * URI of the last live stream whose info lookup came back null or empty. isNewTrack compares
	 * against it, so that stream is shown without querying it again.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, which makes the time
	 * blink while playback is paused. The tick does nothing until setTimeText has found the label.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});

	@Override protected void setContentView()
	{ setContentView(R.layout.audio_main); }

	/**
	 * Writes the shuffle mode both to this screen's playlist and to the service's playlist, which
	 * can be separate objects. It then stores the mode by name under PLAYLIST_MODE in the
	 * com.beltetra.AudioActivity preferences with a synchronous commit. A null or empty message
	 * shows no toast, which is how the menu callers keep quiet.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Follows the same pattern as setPlaybackOrder, except that the service is told through its
	 * setRepeatMode method instead of having a playlist field written. The mode is saved by name
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio230799_activity_title);
	}
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isParentReachable(this, "material");
	}
	@Override protected String getActivityTypeForAnalytics(){ return "Radio"; }
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource, so navigation targets are
		// configured in resources.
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio230799_activity_title);

		{
			// Replaces the generic controls stub with the radio control layout. -1 is View.NO_ID,
			// so the inflated layout keeps the id declared on its own root instead of taking an id
			// from the stub. If inflation yields nothing, the stub is hidden.
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(-1);

				if (stub.inflate() == null)
				{
					stub.setVisibility(View.GONE);
				}
			}
		}

		// Each button is looked up only if it is not already cached, and every button found routes
		// its clicks to onClick in this class.
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		if (stopButton == null) { stopButton = (ImageButton)findViewById(R.id.stop); }
		if (stopButton != null) { stopButton.setOnClickListener(this); }

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip a full relayout when only the adapter's contents
		// change.
		playlistView.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		if (accentColor == -1)
		{
			accentColor = AppUtils.getAccentColor(this);
		}

		// The local copy also becomes true when a fetch was in flight, that is when trackItem was
		// restored, while the field keeps only the saved dialog flag. Either one forces a zero-age
		// playlist load below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState; a renamed key
			// silently restores null or the default value.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackItem != null) { showingTrackInfo = true; }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status line is shown at once, so the title does not flash empty before
			// the service reconnects.
			if (statusText != null) { setTitleText(statusText); }
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		{
			Intent intent = getIntent();
			// The intent's auto-play track is used only on a fresh start. After recreation it is
			// forced to -1, so a rotation does not restart the track.
			if (intent != null) { autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1; }
			if (intent != null) { fromNotification = intent.getBooleanExtra("fromNotification", false); }
		}

		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the manager is not already loading, this instance starts a load (expandable case) or
		// builds the playlist directly. Otherwise a load started by an earlier instance is still
		// running, and its broadcast will deliver the playlist to the receiver registered in
		// onStart.
		if (!Radio230799_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio230799_track_types,
				R.array.Radio230799_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is sent to the manager as its
				// MAX_AGE_MILLISECS extra.
				long maxAge = 24 * 60 * 60 * 1000;

				// A restored track info dialog forces a fresh load
				if (this.showingTrackInfo || showingTrackInfo) { maxAge = 0; }

				// LOAD names the JSON file the manager works with. The answer arrives as
				// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
				// handles by falling back to loadPlaylistFromResources.
				Intent intent = new Intent(
					"com.beltetra.Radio230799.PlaylistManager.action.LOAD",
					null, this, Radio230799_PlaylistManager.class);

				intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230799_playlist.json");
				intent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				startService(intent);
			}

			else
			{
				// Direct path: the playlist is built from the file, title, description and type
				// arrays, with repeat OFF and the id set to this class name. In onCreate neither a
				// playlist nor a service is set yet, so currentPlaybackOrder returns SEQUENTIAL
				// here.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio230799/radio_playlist_792495_516441_230799";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio230799_track_files, R.array.Radio230799_track_titles, R.array.Radio230799_track_descriptions, R.array.Radio230799_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = currentPlaybackOrder();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = this.getClass().getName();

				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}

		else
		{
			// Expandability is recomputed only on a fresh start; after recreation the flags
			// restored from the Bundle are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio230799_track_types,
					R.array.Radio230799_track_files);

				refreshNeeded = playlistExpandable;
			}

			// The spinner is shown again if an expansion is running. If the menu does not exist
			// yet, startRefreshAnimation only records the spinner as pending.
			if (Radio230799_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no swatch contrast colour is known yet, so the toolbar theme's text colour is
		// used until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3 in the intent. BIND_AUTO_CREATE creates
		// the service if needed, and onServiceConnected later sets serviceBound.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent(
				"com.beltetra.audio.action.START",
				null, this, AudioService.class);

			intent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// All receivers go through LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.beltetra.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.beltetra.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.beltetra.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.beltetra.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.beltetra.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.beltetra.Radio230799.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.beltetra.Radio230799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.beltetra.Radio230799.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.beltetra.Radio230799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.beltetra.Radio230799.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date at once if the service is still connected from before; on
		// a first bind, onServiceConnected does this work instead.
		syncPlaybackUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dialog 2 shows the gathered track info, and dialog 3 is the indeterminate progress shown
	 * while that info is fetched. Each is created once per id and refilled by onPrepareDialog on
	 * every showDialog, and removeDialog forces the next showDialog to build a fresh one.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Clearing the flag means a later onSaveInstanceState no
										// longer records the info dialog as open.
										showingTrackInfo = false;
									}
								})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case 3:
				ProgressDialog proDialog = new ProgressDialog(this);
				proDialog.setMessage(getString(R.string.getting_track_info));
				proDialog.setIndeterminate(true);
				proDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the running fetch and forgets
							// its item, then removes dialog 3, so the next request builds a new
							// one.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackItem = null;
								removeDialog(3);
							}
						}
					}
				);
				return proDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:

				// For each optional field, the heading, divider line and text are shown together
				// when the value is non-empty and hidden together otherwise. Only the title row
				// always shows, using the track_has_no_title string when it is empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View view;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					view = trackInfoView.findViewById(R.id.artist_heading);

					View line = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (view != null) { view.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}

					view = trackInfoView.findViewById(R.id.album_heading);

					line = trackInfoView.findViewById(R.id.album_line);

					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (view != null) { view.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}

					view = trackInfoView.findViewById(R.id.year_heading);

					line = trackInfoView.findViewById(R.id.year_line);

					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (view != null) { view.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);

					line = trackInfoView.findViewById(R.id.shoutcast_line);

					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (view != null) { view.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}

					view = trackInfoView.findViewById(R.id.description_heading);

					line = trackInfoView.findViewById(R.id.description_line);

					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after the new text has been
							// laid out. An immediate scrollTo would be limited to the old content
							// height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}

					else
					{
						if (view != null) { view.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
				}

				break;

			case 3:

				// Preparing dialog 3 starts the fetch. A live stream goes through StreamInfoTask
				// unless its URI equals lastBadHtml, in which case empty info is shown at once.
				// Other items read tag metadata, either from an asset file descriptor or through
				// MetadataLoader for other URIs.
				final AudioItem item = trackItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewTrack(item.uri))
						{
							trackItem = item;

							StreamInfoTask.ResultListener streamInfoListener = new StreamInfoTask.ResultListener()
								{
									@Override
									public void onStreamInfo(StreamInfo streamInfo)
									{
										// A null or empty result records this stream in
										// lastBadHtml, so the next request for it skips the query.
										// The empty info is still shown, with only the title and
										// description.
										if (streamInfo == null || streamInfo == StreamInfo.empty())
										{
											lastBadHtml = item.uri;
										}

										showTrackInfo(item, streamInfo);
									}
								};

							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						}

						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}

					else
					{
						trackItem = item;

						MetadataTask.Listener metadataListener = new MetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(final String title, final String artist, final String album, final String year)
							{
								// Clears the in-flight markers, then posts the dialog switch to
								// the handler so that removeDialog and showDialog run on the UI
								// thread.
								trackInfoTask = null;
								trackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);

												// The title falls back to the playlist's own title,
												// and a null artist or album becomes empty. Year and
												// shoutcast are blanked, so those rows hide in
												// dialog 2.
												trackInfoTitle = (title != null && title.length() > 0)
													? title : item.title;
												trackInfoArtist = (artist != null) ? artist : "";
												trackInfoAlbum = (album != null) ? album : "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
								}
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
							trackInfoTask = assetInfoTask;

							try
							{
								String assetPath = item.uri;
								// Asset tracks sit under the playlist folder when one is set. For
								// example, uri "a.mp3" with folder "Radio" opens "Radio/a.mp3",
								// while a null or empty folder opens "a.mp3" as is.
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}

								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							}

							catch (IOException exception)
							{
								// If the asset cannot be opened, the fetch is dropped and only the
								// progress dialog is removed, so no info dialog appears.
								exception.printStackTrace();
								trackInfoTask = null;
								trackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(3);
												}
											});
								}
							}
						}

						else
						{
							MetadataLoader metadataLoadTask = new MetadataLoader(metadataListener);
							trackInfoTask = metadataLoadTask;
							metadataLoadTask.execute(new String[] { item.uri });
						}
					}
				}

				else
				{
					// With no item to describe, the progress dialog is simply removed. The removal
					// is posted so it happens after the current prepare call has returned.
					if (handler != null)
					{
						handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
					}
				}

				break;
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its share icon when shareActionVisible is
		// set; otherwise the item is removed from the menu.
		if (shareActionVisible)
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
		else { menu.removeItem(R.id.share); }

		// The refresh item exists only while refreshNeeded is set, and its reference is kept so
		// the spinner can be attached to it later. When the item is removed, the reference is
		// cleared so the spinner calls leave the menu alone.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A load that began before the menu existed left refreshAnimating set, so the spinner
			// is attached now.
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again when the base class signals its delayed ad point.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// This screen never reports a current track from the menu; the item always shows the
			// no_current_track message.
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;

			// Stop is sent as a service intent carrying the service's own stop action. With no
			// bound service, the item is still treated as handled.
			case R.id.stop:

				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

					startService(intent);
				}

				handled = true;
				break;

			case R.id.repeat_mode_off:

				// The repeat items count as handled only when a playlist exists; otherwise they
				// fall through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			// Saves the list position first, then rebuilds the playlist from resources through an
			// EXPAND request, which also starts the refresh spinner.
			case R.id.refresh:

				savePlaylistState();
				loadPlaylistFromResources();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
			break;

			case R.id.shuffle_mode_off:

				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.share:

				// The share text prefers the service's now-playing text, skipping the no_track
				// placeholder, followed by the URI of a remote current item. Without a service
				// track, it describes this playlist's current item. If the text is still empty, it
				// falls back to listening_to with the app name. Example: the service is playing
				// "Song X" from remote URI U, which gives listening_to("Song X") + " U".
				String message = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						if (serviceItem.isRemote())
						{
							if (message.length() > 0) { message = message + " "; }
							message += serviceItem.uri;
						}
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
			break;

			case R.id.shuffle_mode_on:

				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item)) { return true; }
			else { return false; }
		}

		return true;
	}

	@Override protected void onToolbarSwatchReady(int color, int contrastColor)
	{
		// A colour of -1 means no swatch was extracted, so the control bar keeps its background.
		// The contrast colour is applied to the controls in either case.
		if (color != -1)
		{
			swatchColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(contrastColor);
	}

	private void updatePlayPauseButtons(boolean showPauseButton)
	{
		// Pause is shown only when requested and the service holds this screen's playlist;
		// otherwise play is shown. The two buttons always end up with opposite visibility.
		showPauseButton = (showPauseButton && isPlayingThisPlaylist());

		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null)
		{
			if (showPauseButton) { playButton.setVisibility(View.GONE); }
			else { playButton.setVisibility(View.VISIBLE); }
		}

		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null)
		{
			if (showPauseButton) { pauseButton.setVisibility(View.VISIBLE); }
			else { pauseButton.setVisibility(View.GONE); }
		}
	}

	private void applyThemeColors(int contrastColor)
	{
		// With -1, themeColor becomes the toolbar theme's text colour if the theme attribute
		// resolves; if it does not, the previous themeColor stays. Any other value is used
		// directly as the contrast colour.
		if (contrastColor == -1)
		{
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				contrastColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = contrastColor;
			}
		}

		else
		{
			themeColor = contrastColor;
		}

		controlTint = themeColor;

		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			controlTint = ThemeUtils.getIconTintColor(
				ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		ImageView imageView;

		// SRC_IN keeps each icon's shape and alpha but replaces its colour with themeColor, so the
		// icons match the text tint.
		if ((imageView = (ImageView)findViewById(R.id.play)) != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		if ((imageView = (ImageView)findViewById(R.id.pause)) != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = null;

		if ((textView = (TextView)findViewById(R.id.track_title)) != null)
		{
			textView.setTextColor(themeColor);
		}

		if ((textView = (TextView)findViewById(R.id.time_current)) != null)
		{
			textView.setTextColor(themeColor);
		}

		if ((imageView = (ImageView)findViewById(R.id.stop)) != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// We need two permissions for setting system sounds
	// WRITE_EXTERNAL_STORAGE and WRITE_SETTINGS

	private void setAsSound(int index, int ringtoneType)
	{
		// Setting a sound requires mounted external storage and a non-live item. A ringtone
		// also needs telephony, while notification and alarm sounds do not.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				// An index outside the playlist leaves item null, which leads to the
				// could-not-get-selected-item toast.
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String toastMessage = getString(
							R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));

						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					}

					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// The work is passed to SetRingtoneService with the item, the playlist
						// folder and the sound type. The receiver registered in onStart listens
						// for the service's RINGTONE_SET and ERROR actions.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.beltetra.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}

					else
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}

				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}

			else
			{
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}

		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the values
			// getSoundTypeName accepts.
			case 1:

				// Only the first result is checked because each request asks for the one storage
				// permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestItem, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared for every request code, including codes handed to super,
		// whether or not permission was granted.
		permissionRequestCode = -1;
		permissionRequestItem = -1;
	}

	/**
	 * Records the pending request. If storage write access is already granted, it runs setAsSound
	 * at once. Otherwise it asks the system, showing an explanation dialog first when the platform
	 * says a rationale is due. The sound code doubles as the system request code, so
	 * onRequestPermissionsResult can map the answer back to a type.
	 */
	private void requestRingtonePermission(int activityRequestCode, int itemIndex)
	{
		permissionRequestCode = activityRequestCode;
		permissionRequestItem = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The field is read here rather than the argument because this
									// click arrives later, while the request is still pending.
									ActivityCompat.requestPermissions(
										Radio230799.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								}
								break;
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionRequestItem = -1;
								break;
								default:
									permissionRequestCode = -1;
									permissionRequestItem = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionRequestItem = -1;
						}
					});
			}

			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, activityRequestCode);
			}
		}

		else
		{
			// Codes other than 1, 2 and 3 start nothing, but they still clear the pending request
			// below.
			switch (activityRequestCode)
			{
				case 1: setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
			}

			permissionRequestCode = -1;
			permissionRequestItem = -1;
		}
	}

	/**
	 * WRITE_SETTINGS cannot be granted through the runtime permission prompt, so the positive
	 * button opens the system screen for managing that access. The screen is started with request
	 * code 50, which onActivityResult uses to resume. The pending code and item are stored first
	 * so they survive the trip.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int requestItem)
	{
		permissionRequestCode = requestCode;
		permissionRequestItem = requestItem;

		showPermissionDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.beltetra"));
							startActivityForResult(intent, 50);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRequestItem = -1;
						break;
						default:
							permissionRequestCode = -1;
							permissionRequestItem = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionRequestItem = -1;
				}
			});
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data )
	{
		// On return from the settings screen, the flow continues to the storage permission step
		// only when writing settings is now allowed and a request is still pending; otherwise the
		// request is dropped. Other request codes go straight to super.
		if (requestCode == 50)
		{
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestItem != -1) {
					requestRingtonePermission(permissionRequestCode, permissionRequestItem);
				}
			}

			else
			{
				permissionRequestCode = -1;
				permissionRequestItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Called when the system is about to start resuming another activity.
	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position, player state and current track are saved every time the screen
		// leaves the foreground, so they exist even if the process is later killed.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the framework asks for an object to retain across a configuration change;
		// onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Called just before the activity becomes visible to the user.
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	// Called when the activity has become visible.
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
	{
		// Both buttons share the one click listener, which tells them apart by its which argument;
		// dismissing with back goes to the cancel listener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is in flight. onCreate treats its presence as a
		// reason to reopen the info flow with a fresh playlist load.
		if (trackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
		// the key is left out, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Called when the activity is no longer visible.
	@Override
	protected void onStop()
	{
		super.onStop();
		// Teardown mirrors onStart. Blinking stops, an expandable playlist is saved unless a save
		// is already running, the cache pass is cancelled, the service is unbound, and all three
		// receivers are unregistered.
		blinker.stop();

		if (playlistExpandable && !Radio230799_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			// Unbinding also covers a bind that is still pending. Both flags are reset so the next
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached title and seek views are dropped, so they are looked up again after the next
		// start.
		titleView = null;
		seekBar = null;

		// Clears refreshAnimating too, so a spinner is shown again after a restart only if
		// onCreate finds an expansion still running.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any track-info fetch so its callback cannot reach a destroyed activity's
		// dialogs.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// On connect the service is stored and the UI is synced, and blinking resumes if this
			// playlist is paused. The playlists are then reconciled: an empty service gets this
			// screen's playlist; a service already holding the same playlist replaces this
			// screen's copy and the adapter's, so both share one object; any other playlist stays
			// in the service.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

			serviceBound = true;

			syncPlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the launching intent takes precedence over the generic
				// auto-play of track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}

				else if (autoPlayPending)
				{
					// Playback already running, or paused on this same playlist, is not interrupted.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						// The condition above reads as stopped, or paused on a different playlist,
						// because && binds tighter than ||.
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// On connect, the cache service is switched to audio_cache.dat and asked to load
				// this screen's Radio230799_cache.dat; on disconnect the pending load is
				// forgotten.
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

				cacheServiceBound = true;

				audioCacheService.switchCache("audio_cache.dat");

				audioCacheService.requestLoad("Radio230799_cache.dat");
			}

			@Override public void onServiceDisconnected(ComponentName name)
			{
				cacheServiceBound = false;
				pendingLoadTask = null;
			}
		};

	@Override public void onClick(final View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands this screen's playlist to the service first. Tapping play
					// here therefore switches the service to it and starts at the playlist's
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.beltetra.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);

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
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());

					startService(intent);
				}
			}

			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

					startService(intent);
				}
			}

			else if (viewId == R.id.prev)
			{
				// When the service holds this playlist, the command goes to the service. Otherwise
				// only the local selection moves and the list redraws, so nothing starts playing.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());

					startService(intent);
				}

				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}

					else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());

					startService(intent);
				}

				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}

					else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle and shows a toast, reading the current
				// mode from the playlist or, failing that, from the service.
				if (currentPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}

				else
				{
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (viewId == R.id.indicator_repeat)
			{
				// The repeat mode cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each
				// step. With no playlist the mode counts as OFF, so a tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// Clears the in-flight markers, then posts the switch from the progress dialog to dialog 2
		// onto the handler, so a callback on any thread can call this.
		trackInfoTask = null;
		trackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						setTrackInfo(item, streamInfo);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						isNewTrack(item.uri);
					}
				});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String shoutcastInfo;

		// With real stream info, the title becomes the item title, a blank line and the current
		// song. For example, "Station" and "Tune" give "Station\n\nTune" with a newline separator.
		// The shoutcast block lists status, current and unique listeners, peak, maximum and
		// bitrate on separate lines, and status 0 reads as offline while any other value reads as
		// online.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = item.title;
			if (streamInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle += (lineSeparator + lineSeparator + streamInfo.getSongTitle());
			}
			shoutcastInfo = getString(streamInfo.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) +
				lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
				lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
				lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
				lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}

		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always blank for streams, so onPrepareDialog hides those
		// rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track selected
	private void attachServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist playlistToSwitch = audioService.getPlaylist();

			if (playlistToSwitch != null)
			{
				Playlist.initialize();

				// When the service's playlist does not match this screen's, it is replaced only if
				// it is the same playlist as the one just loaded; otherwise the method returns and
				// the service keeps what it has.
				if (!playlistToSwitch.matches(playlist))
				{
					if (!playlistToSwitch.isSamePlaylist(loadedPlaylist))
					{
						return;
					}

					int currentLoadedIndex = playlistToSwitch.getCurrentIndex();

					// The service's own index is trusted only while it still points at the item
					// the service reports as current. Otherwise that item is searched for in the
					// loaded list, first as an item and then by URI, and -1 means it was not
					// found.
					if (currentLoadedIndex == -1 ||
						!AudioItem.areSame(
							playlistToSwitch.getItem(currentLoadedIndex),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							currentLoadedIndex = loadedPlaylist.indexOf(item);
							if (currentLoadedIndex == -1)
								currentLoadedIndex = loadedPlaylist.indexOfUri(item.uri);
						}

						else
						{
							currentLoadedIndex = -1;
						}
					}

					// An index that was not found leaves the loaded list's own selection
					// untouched.
					if (loadedPlaylist.isValidIndex(currentLoadedIndex))
					{
						loadedPlaylist.setCurrentIndex(currentLoadedIndex);
					}
				}

				// Carries the service's playback state onto the new list before the service
				// receives it.
				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Runs in the background, walks every item of the activity's playlist and reconciles the cache
	 * service's records with the files on disk and with playback. Its Boolean result tells
	 * onPostExecute whether anything changed. The loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio230799 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist activityPlaylist = activity.playlist;

			if (activityPlaylist != null && activity.audioCacheService != null)
			{
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// Outside this playlist, the empty item stands in for the playing item, so
					// isSameAs below finds no current row.
					AudioItem playingItem = (isPlayingThisPlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();

					changed = false;

					for (int itemIndex = 0; itemIndex < count && !isCancelled(); itemIndex++)
					{
						AudioItem item = activity.playlist.getItem(itemIndex);

						if (item != null)
						{
							String itemUri = item.uri;
							boolean isCurrent = item.isSameAs(playingItem);

							if (activity.audioCacheService.hasItem(itemUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

								if (cacheItem.complete)
								{
									// A complete record stays complete only while caching is on
									// and its file exists; losing either one clears the complete
									// flag.
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setComplete(itemUri, false);
										changed = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setComplete(itemUri, true);
									}

									else
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A queued item starts downloading only when auto-download is on
								// and the item is downloadable and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}

								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrent))
								{
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (isPlayingThisPlaylist && isCurrent)
							{
								CacheItem.CacheState cacheState;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheState = CacheItem.CacheState.STREAMING;
									}

									else
									{
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}

								else
								{
									// When the service is neither playing nor paused, the current
									// item's record is left as it is.
									if (!activity.audioService.isPaused())
									{
										continue;
									}

									cacheState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(itemUri, cacheState);
								changed = true;
							}
						}
					}
				}

				else
				{
					// Without a service, only the disk reconciliation runs; playback marks are not
					// touched.
					int count = activity.playlist.size();
					changed = false;

					for (int itemIndex = 0; itemIndex < count && !isCancelled(); itemIndex++)
					{
						AudioItem item = activity.playlist.getItem(itemIndex);

						if (item != null)
						{
							String itemUri = item.uri;

							if (activity.audioCacheService.hasItem(itemUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

								if (cacheItem.complete)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}

									activity.audioCacheService.setComplete(itemUri, false);
								}

								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setComplete(itemUri, true);
									}

									else
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// The list redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// Returns false for a missing cache service or an empty name; otherwise it checks that the
		// file exists at the path the cache service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.beltetra.Radio230799.PlaylistManager.action.SAVE",
			null, this, Radio230799_PlaylistManager.class);

		intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230799_playlist.json");
		// The playlist is passed through the manager's static current-playlist slot, so it must be
		// set before startService delivers the SAVE action.
		Radio230799_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.beltetra.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}

			else if ("com.beltetra.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service holds another playlist, so another
			// screen's playback never changes this screen's controls.
			if (!isPlayingThisPlaylist()) { return; }

			if ("com.beltetra.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.beltetra.extra.STATE");
				intent.getIntExtra("com.beltetra.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows the service's title and the pause button, and resets the
					// seek bar and time to zero without blinking.
					case Preparing:

						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null) { seekBar.setProgress(0); }

						setTimeText("0:00");

						break;

					case Stopped:

						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();

						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}

						break;

					case Playing:

						syncPlaybackUi();

						updatePlayPauseButtons(true);

						stopBlinking();

						break;

					case Paused:

						updatePlayPauseButtons(false);

						startBlinking();

						break;
				}

				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}

			else if ("com.beltetra.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// seekBar may be null after onStop, because only resetSeekBar looks it up
					// again; the time label is updated either way.
					int seekPos = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}

				else
				{
					int seekPos = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}

			else if ("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.beltetra.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder. Non-empty text arriving while the
				// service is stopped is blanked, unless the status line is null or already shows
				// the placeholder.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}

				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTitleText(nowPlayingText);
			}

			else if ("com.beltetra.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.beltetra.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE");
				// An error message replaces the title line; a broadcast without a message changes
				// nothing.
				if (errorMessage != null) { setTitleText(errorMessage); }
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.beltetra.Radio230799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service is linked is decided before this.playlist is replaced. The
				// service counts as linked when it has no playlist, or when its playlist is the
				// same as the old one, and only then does it receive the new list.
				boolean playlistLinked = (audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
					Radio230799.this.currentPlaybackOrder();
				Playlist loadedPlaylist = Radio230799_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// The loaded playlist always gets repeat OFF and the current shuffle order. It
					// is then handed to the service, shown, and written back to the JSON file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylistToFile();

					if (playlistLinked)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null)
					{
						// Blinking resumes when the service holds this playlist and is paused,
						// matching what onServiceConnected does.
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								startBlinking();
							}
						}
					}
				}
			}

			else if ("com.beltetra.Radio230799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the playlist is expanded again from the
				// resource arrays.
				loadPlaylistFromResources();
			}

			else if ("com.beltetra.Radio230799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Works like PLAYLIST_LOADED, but does not save here, since the EXPAND request
				// already asked for a save. It stops the spinner even when no playlist came back.
				boolean playlistLinked = (audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
					Radio230799.this.currentPlaybackOrder();
				Playlist loadedPlaylist = Radio230799_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachServicePlaylist(playlist);

					refreshPlaylistView();

					if (playlistLinked)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}

			else if ("com.beltetra.Radio230799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.beltetra.Radio230799.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.beltetra.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// Only an expansion error changes anything, by stopping the spinner; load and
					// save errors are ignored. valueOf throws for a status that is not a
					// PlaylistStatus name.
					PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

					switch (plStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING: { break; }
						case ERROR_EXPANDING: { stopRefreshAnimation(); }
						break;
					}
				}
			}
		}
	}

	@Override
	public void onCreatePlaylistItemContextMenu(ContextMenu contextMenu, int itemIndex)
	{
		// The group id encodes the action and the item id carries the row index, which
		// onContextItemSelected reads back. The groups are 6 for info (only when the row has an
		// item), 1 for ringtone (only with telephony), 2 for notification, 3 for alarm and 4 for
		// share.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}

			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override public void onPlaylistItemClick(int itemIndex)
	{
		// Negative indices, which carry no row, are ignored.
		if (itemIndex < 0) { return; }
		playTrack(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();

		// An item id of -1 carries no row index, so the item goes to the superclass.
		if (itemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1: // Ringtone

				// Setting a sound needs write-settings access first. Without it, the settings flow
				// runs and onActivityResult resumes into the storage permission step with the same
				// code and row.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, itemIndex);
					}

					else
					{
						requestWriteSettingsPermission(1, itemIndex);
					}
				}

			break;

			case 2: // Notification

				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, itemIndex);
					}

					else
					{
						requestWriteSettingsPermission(2, itemIndex);
					}
				}

			break;

			case 3: // Alarm

				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, itemIndex);
					}

					else
					{
						requestWriteSettingsPermission(3, itemIndex);
					}
				}

			break;

			case 4: // Share

				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemIndex);

						if (track != null)
						{
							// Builds the text for the chosen row with describeTrack and offers it
							// to any app that accepts plain text through ACTION_SEND.
							String message = describeTrack(track);

							if (message.length() == 0)
							{
								message = getString(R.string.listening_to,
									AppUtils.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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

					if (intent != null)
					{
						startActivity(intent);
					}
				}

			break;

			case 6: // Track info

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);

					if (track != null)
					{
						track.type.isLiveStream();

						// Stores the item and opens dialog 3; the fetch itself starts in
						// onPrepareDialog.
						trackItem = track;
						showDialog(3);
					}
				}

			break;

			case 11: // Download and play

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Builds a PLAY service intent for this row, wrapped in a PendingIntent,
						// together with a PendingIntent that reloads the playlist from its JSON
						// file. Each PendingIntent takes a fresh code from RequestCodes.next(), so
						// one does not replace another with an equal intent.
						int requestCode = RequestCodes.next();
						Playlist parentPlaylist = playlist;
						String displayName = track.title;

						Intent serviceIntent = new Intent("com.beltetra.audio.action.PLAY",
							null, this, AudioService.class);
						serviceIntent.putExtra("com.beltetra.extra.TRACK_INDEX", itemIndex);
						serviceIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);

						if (parentPlaylist != null)
						{
							serviceIntent.putExtra("com.beltetra.extra.PLAYLIST_ID", parentPlaylist.id);
						}

						serviceIntent.putExtra("com.beltetra.extra.PLAYLIST_MANAGER_PREFIX",
							Radio230799_PlaylistManager.getActionPrefix());

						if (displayName != null && !displayName.isEmpty())
						{
							serviceIntent.putExtra("com.beltetra.extra.TITLE", displayName);
						}

						Intent loadIntent = Radio230799_PlaylistManager.createLoadIntent(
							this, "Radio230799_playlist.json");

						serviceIntent.putExtra("com.beltetra.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent actionIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

						if (actionIntent != null)
						{
							// The download is requested through the bound cache service when there
							// is one. Otherwise a DOWNLOAD intent carrying the play PendingIntent
							// as its autoplay intent is sent to the cache service.
							if (audioCacheService != null)
							{
								audioCacheService.download(
									track.uri, false, true, actionIntent);
							}

							else
							{
								Intent cacheIntent = new Intent(
									"com.beltetra.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.beltetra.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.beltetra.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.beltetra.extra.AUTOPLAY_INTENT",
									actionIntent);

								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}

						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

			break;

			case 12: // Cache

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);

					// Caching applies only to downloadable items that are not live streams, and it
					// uses the bound service or, without one, a DOWNLOAD intent with autoplay off.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(track.uri);
						}

						else
						{
							Intent cacheIntent = new Intent(
								"com.beltetra.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.beltetra.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.beltetra.extra.AUTOPLAY", false);

							startService(cacheIntent);
						}
					}
				}

			break;

			case 13: // Don't Cache

				// Cancelling a download needs the bound cache service; without it the item does
				// nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(itemIndex);

					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}

			break;

			case 14: // Play
			case 15: // Play

				playTrack(itemIndex);

				getEventName();
				getActivityTitleForAnalytics();
			break;

			case 16: // Pause

				// Pause and stop act only on the row that the service is currently on within its
				// copy of this playlist, and they turn the service's auto-play off first.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}

			break;

			case 17: // Stop

				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

			break;

			case 18: // Cancel Cache

				if (audioService != null && playlist != null)
				{
					boolean cancel = false;

					// For the row that is playing in the service, the current track is released
					// first. In both cases the cache progress for the row's URI is reset to 0 and
					// the list redraws. Without a cache service, nothing happens unless it is the
					// playing row.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releaseCurrentTrack();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}

						cancel = true;
					}

					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						cancel = true;
					}

					if (cancel)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

			break;

			case 19: // Remove From Cache

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);

					if (track != null)
					{
						// Removes the cached file through the bound service, or sends a DELETE
						// intent for the track's URI when no service is bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(track.uri);
						}

						else
						{
							Intent cacheIntent = new Intent(
								"com.beltetra.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.beltetra.extra.FROM_URI", track.uri);

							startService(cacheIntent);
						}
					}
				}

			break;

			default:

				return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean hasTelephony()
	{
		// Telephony is assumed present unless a TelephonyManager reports PHONE_TYPE_NONE; a
		// missing manager also counts as having telephony.
		boolean telephony = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();

			switch (phoneType)
			{
				case TelephonyManager.PHONE_TYPE_NONE: telephony = false; break;
			}
		}

		return telephony;
	}

	private boolean canWriteSettings()
	{
		boolean permission = true;

		// Settings.System.canWrite exists only from API 23 (Android 6.0); earlier versions are
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			permission = Settings.System.canWrite(this);
		}

		return permission;
	}

	private void savePlaylistState()
	{
		if (playlistLayoutManager != null)
		{
			// -1 means no row is completely visible, so the saved position falls back to the first
			// row.
			int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) { listIndex = 0; }

			// getPreferences is this activity's own file, separate from the AudioActivity file
			// that holds the shuffle and repeat modes; refreshPlaylistView reads listIndex back
			// from it.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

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

	private boolean isNewTrack(String infoUrl)
	{
		// True for any non-null URI other than the last stream whose lookup came back empty; a
		// null URI counts as not new.
		return (infoUrl != null && !infoUrl.equals(lastBadHtml));
	}

	private void showToast(String message)
	{
		// A null or empty message shows nothing, which lets callers pass null to stay silent.
		if (message == null || message.length() <= 0) { return; }

		if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private Playlist.ShuffleMode currentPlaybackOrder()
	{
		// Precedence: this screen's playlist mode, then the service's mode, then SEQUENTIAL when
		// neither exists.
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}

			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}

			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Accepts only the ringtone, notification and alarm types, and throws IllegalArgumentException
	 * for anything else.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		// Example: RingtoneManager.TYPE_ALARM returns the alarm_sound string, used in the
		// live-stream and no-storage messages.
		int resourceId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
			}
			break;

			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
			}
			break;

			default:

				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	private String describeTrack(AudioItem item)
	{
		// Builds "title (artist, album, year)" from only the non-empty parts, appends the URI for
		// remote items, or uses the bare URI when there is no title. Example: title "Song", artist
		// "A", no album and year "1999" give "Song (A, 1999)". The result, even an empty one, is
		// always passed through listening_to.
		String message = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String genre = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);

				if (hasArtist || hasAlbum || hasGenre)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasGenre)
						{
							title += ", " + genre;
						}
					}

					else
					{
						if (hasAlbum)
						{
							title += album;

							if (hasGenre)
							{
								title += ", " + genre;
							}
						}

						else
						{
							if (hasGenre)
							{
								title += genre;
							}
						}
					}

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0) { title += " "; }
					title += item.uri;
				}

				message = title;
			}

			else
			{
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					message = item.uri;
				}
			}
		}

		message = getString(R.string.listening_to, message);

		return message;
	}

	private void loadPlaylistFromResources()
	{
		// Seeds the manager's current-playlist slot with a playlist built from the expander
		// without tracks, carrying the path, modes and id. It then asks the manager to EXPAND that
		// playlist from the four resource arrays and save it to the JSON file, and the result
		// returns as PLAYLIST_EXPANDED.
		Intent intent = new Intent(
			"com.beltetra.Radio230799.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio230799_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio230799/radio_playlist_792495_516441_230799";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = currentPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio230799_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230799_track_files);
		intent.putExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230799_track_titles);
		intent.putExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230799_track_descriptions);
		intent.putExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230799_track_types);
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230799_playlist.json");
		intent.putExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private void playTrack(int index)
	{
		// Selects the index locally. Then, only if the adapter has an item at that index and the
		// service is bound, it hands over the playlist and sends a PLAY intent for that index.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

				intent.putExtra("com.beltetra.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes syncPlaybackUi set the title from the
				// service's now-playing text.
				titleView = null;

				// If the binding has dropped, the play intent is reused to bind again, and
				// onServiceConnected then syncs the UI.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}

				else
				{
					syncPlaybackUi();
				}
			}
		}
	}

	private void refreshPlaylistView()
	{
		// Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
		// listIndex saved by savePlaylistState.
		if (playlistView == null) { return; }

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_radio230799));
		}

		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) { adapter.setPlaylist(playlist); }
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (playlistLayoutManager != null) { playlistLayoutManager.scrollToPosition(listIndex); }
		}

		// With both a playlist and a service, auto-play is settled here. The intent's track is
		// played, or failing that the pending track 0, but only when the service is stopped or
		// paused on another playlist. autoPlayPending is cleared only after one of those branches
		// has run.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist serviceList = audioService.getPlaylist();

				boolean samePlaylist = playlist.isSamePlaylist(serviceList);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}

			else if (autoPlayPending)
			{
				Playlist serviceList = audioService.getPlaylist();

				boolean samePlaylist = playlist.isSamePlaylist(serviceList);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			else { return; }

			autoPlayPending = false;
		}
	}

	private void startRefreshAnimation()
	{
		// When the refresh item exists, the spinner replaces its icon now and nothing is left
		// pending.
		boolean setPending = false;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}

		else { setPending = true; }

		// Remembered so the animation starts once the menu item exists
		refreshAnimating = setPending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Passing a null view restores the item's normal icon.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshAnimating = false;
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Visibility is restored only when the label has been found, so a stop during a blink
		// never leaves the time hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		// Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the time
		// text.
		if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
		if (seekBar != null) { seekBar.setProgress(0); }

		setTimeText("0:00");
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds a playlist equivalent to this screen's, whatever its
		// playback state.
		return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void syncPlaybackUi()
	{
		// Acts only when the service holds this playlist. With a current track, it sets the title
		// if no title view is cached yet and shows the position, with -1 shown as 0:00. While the
		// service is playing, progressRunnable is scheduled one second later.
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasCurrentTrack())
				{
					if (titleView == null) { setTitleText(audioService.getNowPlayingText()); }

					int time = audioService.getPosition();

					String timeStr = "0:00";

					if (time != -1)
					{
						timeStr = TimeFormatter.format(time);
					}

					setTimeText(timeStr);

					if (audioService.isPlaying() && currentTimeView != null)
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}

				else
				{
					setTimeText("0:00");
				}

				// The buttons follow the service's current playing state even when it has no
				// current track.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Refreshes the position and reposts itself every second while the service plays, using the
	 * seek bar when present and otherwise the time label. The updates stop once playback stops,
	 * and a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}

					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}

					return;
				}

				int position = audioService.getPosition();

				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}

				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private void setTitleText(String text)
	{
		// statusText is stored even when no view is found, so onSaveInstanceState keeps the latest
		// status.
		statusText = text;
		if (titleView == null) { titleView = (TextView)findViewById(R.id.track_title); }
		if (titleView != null) { titleView.setText(text); }
	}

	private void setTimeText(String timeStr)
	{
		// The label is found lazily and cached; the blinker and stopBlinking rely on this cached
		// reference.
		if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
		if (currentTimeView != null) { currentTimeView.setText(timeStr); }
	}
}
