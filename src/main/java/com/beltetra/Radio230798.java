/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play/pause/stop controls, and a
 * track-info dialog, all driven by a bound AudioService. The playlist is either built from
 * resource arrays or loaded and expanded by the Radio230798_PlaylistManager service. That service
 * returns the list through a static holder and a local broadcast that PlaylistManagerReceiver
 * handles, pushing it into the adapter and syncing it into the audio service. Playback state comes
 * back through the ServiceConnection and AudioServiceReceiver, which update the title, time text,
 * seek bar, buttons and blink timer. onStart binds and registers the receivers and onStop undoes
 * both, so service-dependent code must check audioService and the bound flags.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio230798 extends AndromoActivity implements
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener, View.OnClickListener {

	private static boolean initialized = true;
	/**
	 * One helper shared by every instance of this activity; isParentReachable delegates to it.
	 */
	private static AndromoActivity.AndromoActivityHelper parentChecker = new AndromoActivity.AndromoActivityHelper();

	private PlaylistManagerReceiver playlistReceiver;
	private boolean playlistExpandable;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh create, or -1
	 * for none. Whichever of onServiceConnected or refreshTrackList sees both the playlist and the
	 * service first consumes it and resets it to -1, so the request plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh create not opened from a notification. It asks for track 0 to start
	 * once service and playlist are both available, and is cleared after that first attempt
	 * whether or not anything played.
	 */
	private boolean autoPlayFirst;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and is carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is built, and also when the refresh item was removed.
	 * startRefreshAnimation then records the request in progressPending instead of animating.
	 */
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * The activity's own playlist. onServiceConnected may swap it for the service's instance, so
	 * that both sides share one object and its current index.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private int controlsBackgroundColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * with the instance state and compared with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;
	private AudioCacheService cacheService;
	private AudioCacheManager cacheListener;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Scroll offset of the info dialog's description, restored after a rotation by a posted
	 * scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of info dialog 2. They are filled by showTrackInfo and the metadata listener, read
	 * by onPrepareDialog, and saved and restored with the instance state.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * Item whose info is being fetched. A non-null value restored in onCreate means a fetch was
	 * under way, which suppresses the expiry refresh of the playlist.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	MetadataTask currentTask;
	/**
	 * Stream address whose last info fetch returned StreamInfo.empty(). isNewUrl compares against
	 * it so that address skips the network next time. Being volatile, a write is visible to any
	 * thread that later reads it.
	 */
	volatile String lastFailedUrl;
	/**
	 * -1 means unset; onCreate replaces it with the app's accent color, which is then passed to
	 * AppUtils.getAppName for share text.
	 */
	int themeColor = -1;
	/**
	 * Pending ringtone request code (1 ringtone, 2 notification, 3 alarm) and its playlist
	 * position. They must survive the rationale dialog, the system permission prompt and the
	 * write-settings screen. -1 means nothing pending, and each finishing path resets both.
	 */
	private int permissionType = -1;
	private int permissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colors used for the control icons and text until applyThemeColors replaces them from the
	 * toolbar theme or the swatch.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBound is set by playerConnection on connect. bindingPending is set whenever
	 * bindService is called, so onStart does not bind twice. onStop unbinds when either is set and
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Feature switches for the context menu. With ringtone, notification and alarm false, those
	 * entries are not added and their handlers do nothing; sharing is on for both the row menu and
	 * the toolbar.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private TextView timeCurrentView;
	/**
	 * Each blinker tick shows or hides the time text according to blinkVisible and then flips it,
	 * so the time flashes while playback is paused. Stopping the blinker alone can leave the view
	 * hidden, so callers set it VISIBLE afterwards.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	@SuppressWarnings("deprecation")
	private final Handler handler = new Handler();
	/**
	 * Records a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found. It is saved across recreation.
	 */
	private boolean progressPending;
	private boolean configChanging;
	/**
	 * True while info dialog 2 is meant to be visible. The dialog's OK and cancel listeners clear
	 * it, and it is saved so the dialog content can be rebuilt after a rotation.
	 */
	boolean showingTrackInfo;
	private int lastRotation = -1;
	private boolean cacheBound;
	private Radio230798.CacheSyncTask cacheTask;

	/**
	 * Binding callback for AudioService. It adopts or supplies the playlist, refreshes the
	 * controls and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is read from the binder's serviceReference, and audioService can still
			// be null here, which is why each later step checks it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Needs audioService set first. It only acts when the service is playing this
			// activity's playlist.
			updatePlaybackUi();
			// On reconnecting to this playlist while it is paused, the time text starts blinking
			// again, matching what the Paused broadcast would do.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list, the activity adopts it only when
				// it holds the same tracks. Otherwise the activity's list is handed to the
				// service, so the service always ends up with some list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Take over the service's playlist if it holds the same tracks.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Player type 3 is the same value written everywhere this activity hands
						// the service a playlist or starts playback.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track request from the intent beats autoPlayFirst. Both flags are
				// cleared so refreshTrackList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				// Playback already running, or paused on this same playlist, is not interrupted.
				if (autoPlayFirst) {
					// && binds tighter than ||, so this reads as stopped, or paused on a different
					// playlist. Example: stopped → track 0 plays; paused on this list → nothing;
					// paused on another list → track 0 plays; already playing → nothing.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference, so code that checks
			// only audioService can still call into it.
			serviceBound = false;
		}
	};

	/**
	 * On connect this switches the cache service to "audio_cache.dat" and asks it to load
	 * "Radio230798_cache.dat". cacheService is what isCachedFilePresent and the download, cancel
	 * and delete menu actions use directly.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.requestLoad("Radio230798_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the listener here means no cache callbacks reach this activity once the
			// service is gone.
			cacheListener = null;
		}
	};

	/**
	 * Updates the seek bar and the time text with the current playback
	 * position, repeating every second while playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has none, and the time text then shows
					// "0:00" instead of a formatted value.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposts itself one second later only while playing, so pause or stop
						// ends the loop. updatePlaybackUi starts it again on the next Playing
						// state.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				// Path taken when no seek bar has been found. It updates only the time text and
				// reschedules on that view instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Provides information about the specified track for sharing.
	 * 
	 * @param item
	 *            The AudioItem object to describe.
	 * 
	 * @return Returns a description of the specified track.
	 */
	private String describeTrack(AudioItem item) {
		// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A
		// remote item then gets " " and its uri appended, and the whole text is wrapped by the
		// listening_to string.
		String result = "";

		if (item != null) {
			String fullName = item.title;
			if (fullName != null && fullName.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					fullName +=" (";
					if (hasAlbum) {
						fullName +=album;
						if (hasArtist) {
							fullName +=", ";
							fullName +=artist;
						}
						if (hasYear) {
							fullName +=", ";
							fullName +=year;
						}
					} else if (hasArtist) {
						fullName +=artist;
						if (hasYear) {
							fullName +=", ";
							fullName +=year;
						}
					} else if (hasYear) {
						fullName +=year;
					}
					fullName +=")";
				}

				result = fullName;

				// Tag on the track's address, if it has one.
				if (item.isRemote()) {
					result +=" ";
					result +=item.uri;
				}
			}
			// Otherwise, use the file name as the title
			else {
				// With no title, the item's uri stands as the whole description, with no tags or
				// extra uri added.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					result = item.uri;
				}
			}
		}
		// Applied even when result is still empty, for a null item or an item without title or
		// uri, so callers get the formatted string either way.
		result = getString(R.string.listening_to, result);

		return result;
	}


	/**
	 * Requests the Write External Storage permission.
	 * 
	 * @param request
	 *            The request code.
	 * 
	 * @param item
	 *            The item to process when permission is granted.
	 */
	private void requestStoragePermission(int request, int item) {
		// Stored before any branch, because the rationale dialog's buttons and
		// onRequestPermissionsResult read the request from these fields rather than from
		// arguments.
		permissionType = request;
		permissionTrack = item;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// Android asks apps to explain a permission that was denied earlier. The system prompt
			// is only raised once the user presses OK; cancel, negative or back clear the pending
			// request.
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission.
								ActivityCompat.requestPermissions(Radio230798.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionType = -1;
								permissionTrack = -1;
								break;

							default:
								permissionType = -1;
								permissionTrack = -1;
 								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionTrack = -1;
					}
				};
				showPermissionDialog(message, listener, onCancelListener);
			} else {
				// The system's answer arrives in onRequestPermissionsResult with this same request
				// code, which then calls setAsRingtone with permissionTrack.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
			}
		} else {
			// Permission already held: act at once. Codes other than 1 to 3 do nothing and just
			// clear the pending request.
			switch (request) {
				case 1: {  // Ringtone
					setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {  // Notification
					setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {  // Alarm
					setAsRingtone(item, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			permissionType = -1;
			permissionTrack = -1;
		}
	}

	/**
	 * Receives the fetch result from the stream or metadata listener and posts the dialog work to
	 * the main-thread handler. info is null for file metadata, StreamInfo.empty() for a failed or
	 * skipped stream fetch, and real data otherwise.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Cleared straight away so a rotation from here on does not treat the fetch as still
		// running.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes progress dialog 3 rather than dismissing it, so the next request
					// builds a fresh one through onCreateDialog.
					removeDialog(3);
					String sTrackTitle = item.title;
					// A file's tags come from its metadata listener; a stream has none.
					String sTrackArtist = info == null ? trackArtist : "";
					String sTrackAlbum = info == null ? trackAlbum : "";
					String sTrackYear = info == null ? trackYear : "";
					String sTrackShoutcast = "";

					// Compared by reference, so only the StreamInfo.empty() object suppresses the
					// stream section. When the song title is non-empty it goes below the station
					// title after a blank line.
					if (info != null && info != StreamInfo.empty()) {
						String curTitle = info.getSongTitle();
						String lineSep = System.getProperty("line.separator");

						if (curTitle.length() > 0) {
							sTrackTitle+= lineSep;
							sTrackTitle+= lineSep;
							sTrackTitle+=curTitle;
						}

						// A non-zero status reads as online. Listener counts, peak, maximum and
						// bitrate follow, one per line.
						sTrackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						sTrackShoutcast+= lineSep;
						sTrackShoutcast+= getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						sTrackShoutcast+= lineSep;
						sTrackShoutcast+= getString(R.string.metadata_peak_listeners, info.peakListeners);
						sTrackShoutcast+= lineSep;
						sTrackShoutcast+= getString(R.string.metadata_max_listeners, info.maxListeners);
						sTrackShoutcast+= lineSep;
						sTrackShoutcast+= getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Every field is written before showDialog(2), because onPrepareDialog fills
					// the dialog from these fields.
					trackTitle = sTrackTitle;
					trackShoutcast = sTrackShoutcast;
					trackArtist = sTrackArtist;
					trackAlbum = sTrackAlbum;
					trackYear = sTrackYear;
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// A failed fetch is remembered, so the next request for it skips the fetch.
					if (info == StreamInfo.empty() && isNewUrl(item.uri)) {
						lastFailedUrl = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Displays a permission dialog box with the OK and Cancel buttons.
	 * 
	 * @param message
	 *            The message to use in the dialog box.
	 * 
	 * @param clickListener
	 *            The listener of click events on the OK and Cancel buttons.
	 * 
	 * @param cancelListener
	 *            The listener of cancel events.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; the
		// cancel listener covers back and outside touches.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only when the service is playing and the playlist is this
		// activity's. Playback of another list leaves the play button showing here.
		boolean nowPlaying = isPlaying && isPlaylistPlaying();

		// Views are looked up lazily and cached; onStop and playTrack clear some of these caches
		// so they get looked up again.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (nowPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (nowPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * The mode is written to both the activity's and the service's playlist objects, which may be
	 * different instances. It is persisted under "PLAYLIST_MODE" with a synchronous commit, and
	 * the toast appears only for a non-empty message; the options menu passes null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.beltetra.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode reaches the service through its setter and the local playlist directly, then is
	 * saved under "REPEAT_MODE" in the same preferences file as the shuffle mode.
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
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Checks whether the cached file with the specified name exists.
	 */
	private boolean isCachedFilePresent(String fileName) {
		// False without a bound cache service or a file name. Short-circuiting keeps getFilePath
		// from being called with null or empty names.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}


	private boolean isNewUrl(String url) {
		// A null url is never new. Example: once "X" failed, isNewUrl("X") is false and the info
		// dialog opens with empty stream data without fetching again.
		return (url != null && !url.equals(lastFailedUrl));
	}


	/**
	 * Displays a message using a toast notification.
	 * 
	 * @param msg
	 *            The message to display in the toast.
	 */
	private void showToast(String msg) {
		// One Toast is reused and its text replaced, so quick successive messages update the
		// visible toast instead of queuing new ones.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * Requests the Write Settings permission.
	 *
	 * @param request
	 *            The request code.
	 *
	 * @param item
	 *            The item to process when permission is granted.
	 */
	private void requestWriteSettingsPermission(int request, int item) {
		// Opens the system screen for letting com.beltetra change system settings, under request
		// code 50. onActivityResult then checks canWriteSettings and continues to the storage
		// permission step with the saved type and track.
		permissionType = request;
		permissionTrack = item;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.beltetra"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						permissionType = -1;
						permissionTrack = -1;
						break;

					default:
						permissionType = -1;
						permissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionType = -1;
				permissionTrack = -1;
			}
		};
		showPermissionDialog(message, clickListener, onCancelListener);
	}


	/**
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track selected when both playlists hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers set the playlist field to newPlaylist before calling, so both names refer to the
		// same list here. The service keeps playing an unrelated list untouched; for the same
		// tracks, the track it is playing is located in the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				// A list that matches the service's needs no index carry-over, but still receives
				// the service's state and replaces the service's list below.
				if (!servicePlaylist.matches(playlist)) {
					// The service is playing a different set of tracks, so it keeps its own list
					// and the new one is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if the item there is the one actually
					// playing. Otherwise the current item is searched for in the new list by item,
					// then by uri; -1 means it was not found.
					int oldPlayingTrack = servicePlaylist.getCurrentIndex();
					if (oldPlayingTrack == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(oldPlayingTrack),
									audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							oldPlayingTrack = newPlaylist.indexOf(curItem);
							if (oldPlayingTrack == -1) {
								oldPlayingTrack = newPlaylist.indexOfUri(curItem.uri);
							}
						} else {
							oldPlayingTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index as it
					// was.
					if (newPlaylist.isValidIndex(oldPlayingTrack)) {
						newPlaylist.setCurrentIndex(oldPlayingTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * Sets the text in the time view.
	 *
	 * @param text The text to display.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}


	/**
	 * Sets the theme colors on the player controls.
	 * 
	 * @param color
	 *            The preferred theme color to use, if lacking one from the
	 *            toolbar.
	 */
	private void applyThemeColors(int color) {
		// color -1 means no preferred color: text color then comes from the toolbar theme, or
		// keeps its previous value when that theme attribute is missing. tintColor starts equal to
		// textColor and is replaced by the themed icon tint when the attribute exists.
		int textThemeId = -1, controlsThemeId = -1;

		if (color == -1) {
			textThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (textThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textThemeId));
				textColor = color;
			}
		} else {
			textColor = color;
		}

		tintColor = textColor;
		controlsThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (controlsThemeId != 0) {
			tintColor = ThemeUtils.getIconTintColor(ThemeUtils.getThemedContext(this, controlsThemeId), textColor);
		}

		// SRC_IN keeps each icon's shape and alpha but paints it in textColor, so the play, pause
		// and stop icons match the title and time text.
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Sets the specified playlist item id as a ringtone.
	 *
	 * @param item
	 *            The playlist item id to set.
	 *
	 * @param type
	 *            The ringtone type, as shown in the RingtoneManager class.
	 */
	private void setAsRingtone(int item, int type) {
		// Checks run in order: external storage mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and ringtones need telephony. Only then does
		// SetRingtoneService get the item, the playlist's folder and the type, and it reports back
		// by broadcast.
		String storageState = Environment.getExternalStorageState();
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(storageState);

		if (!isMounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;

		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.beltetra.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		// Otherwise, if we could not get the AudioItem object, display a
		// toast with the error.
		else {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives into
	 * onSaveInstanceState and the next lookup.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist's current index is set first, even if nothing plays afterwards. The item comes
	 * from the adapter, and nothing is started when it is null or the service is not yet known.
	 */
	private void playTrack(int position) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
		item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play action goes through startService with the track index. The playlist and
			// player type are set on the service object beforehand, so the service reads them when
			// the intent arrives.
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.beltetra.extra.TRACK_INDEX", position);
			startService(playTrackIntent);
			// Clearing the cached view makes updatePlaybackUi, which sets the title only when this
			// is null, show the service's now-playing text.
			trackTitleView = null;
			// When not bound, binding uses the same play intent, and playerConnection refreshes
			// the controls once connected.
			if (serviceBound) {
				updatePlaybackUi();
			} else {
				bindingPending = true;
				bindService(playTrackIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Returns the display name of the specified ringtone type.
	 *
	 * @param type
	 *            The ringtone type, as shown in the RingtoneManager class.
	 */
	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
		// throws IllegalArgumentException.
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * audioReceiver maintains the state of the UI by listening to broadcasts
	 * from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are dropped unless the service is playing this activity's playlist, so
		 * another list's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!Radio230798.this.isPlaylistPlaying()) {
				return;
			}

			if ("com.beltetra.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.beltetra.extra.STATE");
				intent.getIntExtra("com.beltetra.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of a PlaybackState constant, since
				// Enum.valueOf throws for null or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Stopped resets the seek bar and time, shows the play button and ends
					// blinking with the time visible. The title is blanked unless it already shows
					// no_track.
					case Stopped:
						if (Radio230798.this.seekBar == null) {
							Radio230798.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Radio230798.this.seekBar != null) {
							Radio230798.this.seekBar.setProgress(0);
						}
						Radio230798.this.setTimeText("0:00");
						Radio230798.this.updatePlayPauseButtons(false);
						if (Radio230798.this.blinker != null && Radio230798.this.timeCurrentView != null) {
							Radio230798.this.blinker.stop();
							Radio230798.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ((Radio230798.this.statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
							Radio230798.this.setTrackTitle("");
						}
						break;

					// Playing calls updatePlaybackUi, which restarts the once-a-second progress
					// updates, and stops any blinking left from a pause.
					case Playing: {
						Radio230798.this.updatePlaybackUi();
						Radio230798.this.updatePlayPauseButtons(true);
						if (Radio230798.this.blinker != null && Radio230798.this.timeCurrentView != null) {
							Radio230798.this.blinker.stop();
							Radio230798.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused starts the blinker, so the time text flashes until another state
					// stops it.
					case Paused:
						Radio230798.this.updatePlayPauseButtons(false);
						if (Radio230798.this.blinker != null) {
							Radio230798.this.blinker.start();
						}
						break;

					// Preparing shows the service's now-playing text and the pause button at once,
					// and resets the position to zero while the track loads.
					case Preparing:
						if (Radio230798.this.audioService != null) {
							Radio230798.this.setTrackTitle(Radio230798.this.audioService.getNowPlayingText());
						}
						Radio230798.this.updatePlayPauseButtons(true);
						if (Radio230798.this.blinker != null && Radio230798.this.timeCurrentView != null) {
							Radio230798.this.blinker.stop();
							Radio230798.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (Radio230798.this.seekBar != null) {
							Radio230798.this.seekBar.setProgress(0);
						}
						Radio230798.this.setTimeText("0:00");
						break;

					default:
						break;
				}
				// Any state change redraws every row so per-track indicators follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.beltetra.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio230798.this.seekBar != null) {
					int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
					Radio230798.this.seekBar.setProgress(position);
					Radio230798.this.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.beltetra.extra.SEEK_POSITION", 0);
					Radio230798.this.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.beltetra.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (Radio230798.this.audioService != null &&
						Radio230798.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
						Radio230798.this.statusText != null &&
						!(statusText.equals(getString(R.string.no_track)))) {
					title = "";
				}
				Radio230798.this.setTrackTitle(title);
			} else if (!"com.beltetra.broadcast.TRACK_CHANGED".equals(action)
					&& "com.beltetra.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio230798.this.setTrackTitle(errorMessage);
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
	 * setRingtoneReceiver gets notified of when the SetRingtoneService action
	 * completes.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.beltetra.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.beltetra.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * playlistReceiver responds to the event broadcasts sent by the Playlist
	 * manager. These events are PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's local broadcasts. The new list is read from
		 * Radio230798_PlaylistManager.getCurrentPlaylist(), not from the intent, so the manager
		 * must set it before broadcasting.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.beltetra.Radio230798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one: true when the service has no list or was playing this
				// list.
				boolean useCurrentIndex = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(Radio230798.this.playlist));

				// Each load resets repeat to OFF. Shuffle is read from the current playlist before
				// it is replaced, so the user's shuffle choice carries over.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Radio230798_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Radio230798.this.playlist = loadedList;
					Radio230798.this.playlist.repeatMode = repeatMode;
					Radio230798.this.playlist.shuffleMode = shuffleMode;
					// Order matters: the service sync finds the playing track, the adapter is
					// refreshed, and the list is saved back through the manager.
					Radio230798.this.syncServicePlaylist(Radio230798.this.playlist);
					Radio230798.this.refreshTrackList();
					Radio230798.this.savePlaylist();

					if (useCurrentIndex) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// After replacing the list, the controls are resynced and blinking resumes if
					// this list is paused in the service.
					Radio230798.this.updatePlaybackUi();
					if (audioService != null && Radio230798.this.isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.beltetra.Radio230798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// A failed load falls back to expanding the list from the resource arrays,
					// which starts the refresh animation.
					Radio230798.this.startPlaylistExpansion();

			} else if ("com.beltetra.Radio230798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean useCurrentIndex = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(Radio230798.this.playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedList = Radio230798_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Radio230798.this.syncServicePlaylist(playlist);
					Radio230798.this.refreshTrackList();
					if (useCurrentIndex) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when no expanded list was available.
				Radio230798.this.stopRefreshAnimation();
			}
				// The status message will indicate what this error is about.
				else if (!"com.beltetra.Radio230798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
						&& "com.beltetra.Radio230798.PlaylistManager.broadcast.ERROR".equals(action)) {
					// Only an ERROR_EXPANDING status changes anything, by stopping the refresh
					// animation. Save and load errors are left unhandled here.
					String status = intent.getStringExtra("com.beltetra.PlaylistManager.extra.STATUS");

					if (status != null) {
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * cacheTask syncs the playlist display with the state of the
	 * AudioCacheService.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio230798 radio;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist trackList = radio.playlist;
			boolean needNotify = false;
			if (trackList != null && radio.cacheService != null) {
				// Both preferences are read once per pass, so a change mid-pass applies only to
				// the next pass.
				boolean checkCache = CachePreferences.isCacheEnabled();
				boolean downloadOnStream = CachePreferences.isAutoDownloadEnabled();

				if (radio.audioService != null) {
					boolean isPlayingList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

					// When another list is playing, every item is compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem nowPlaying = isPlayingList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int nItems = radio.playlist.size();

					// isCancelled is checked per item, so cancel(true) from onStop ends the pass
					// at the next item.
					for (int i = 0; i < nItems && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);

						if (item != null) {
							String fromUrl = item.uri;
							boolean isCurrentItem = item.isSameAs(nowPlaying);

							// If the item is in the cache, reconcile its state with the files on disk.
							if (radio.cacheService.hasItem(fromUrl)) {
								CacheItem cachedItem = radio.cacheService.getCacheItem(fromUrl);

								// With cache checking disabled, complete items are marked
								// incomplete whatever is on disk. Example: checkCache false gives
								// !(false && …) = true, so setComplete(fromUrl, false) runs.
								if (cachedItem.complete) {
									// If the cached file is gone, mark the item as incomplete.
									if (!(checkCache && radio.isCachedFilePresent(cachedItem.fileName))) {
										radio.cacheService.setComplete(fromUrl, false);
										needNotify = true;
									}
								}
								// Otherwise, if the item was downloaded.
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkCache && radio.isCachedFilePresent(cachedItem.fileName)) {
										// If the audio file is still present, make sure its status is set to complete.
										radio.cacheService.setComplete(fromUrl, true);
									} else {
										// If the audio file is no longer present, clear the cache state.
										radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}

								// If download on stream is enabled and the item is queued, start it downloading again.
								CacheItem.CacheState status = cachedItem.state;

								// With auto-download on, a queued item is restarted only when it
								// is downloadable and not a live stream.
								if (downloadOnStream && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.cacheService.downloadFile(item.uri);
									}
								}
								// Otherwise, if the item is marked as playing but is not the current item, set its state to STOPPED.
								else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) && (!isPlayingList || !isCurrentItem)) {
									radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
									needNotify = true;
								}
							}

							// If the list is currently being played and the item is the current one, set its playing status in the cache.
							if (isPlayingList && isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.STREAMING);
									} else {
										radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.PLAYING);
									}
									needNotify = true;
								}
								// Otherwise, if we're in the paused state, set the item to paused.
								else if (radio.audioService.isPaused()) {
									radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.PAUSED);
									needNotify = true;
								}
							}
						}
					}
				} else {
					int nItems = radio.playlist.size();

					for (int i = 0; i < nItems && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);

						if (item != null) {
							String fromUrl = item.uri;

							// If the item is in the cache, reconcile its state with the files on disk.
							if (radio.cacheService.hasItem(fromUrl)) {
								CacheItem cachedItem = radio.cacheService.getCacheItem(fromUrl);

								if (cachedItem.complete) {
									// If the cached file is gone, mark the item as incomplete.
									if (!(checkCache && radio.isCachedFilePresent(cachedItem.fileName))) {
										radio.cacheService.setComplete(fromUrl, false);
										needNotify = true;
									}
								}
								// Otherwise, if the item was downloaded.
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkCache && radio.isCachedFilePresent(cachedItem.fileName)) {
										// If the audio file is still present, make sure its status is set to complete.
										radio.cacheService.setComplete(fromUrl, true);
									} else {
										// If the audio file is no longer present, clear the cache state.
										radio.cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}

			// Boxed so onPostExecute can unwrap it as a Boolean.
			return new Boolean(needNotify);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean needNotify = ((Boolean) result).booleanValue();

			// A cancelled task does not redraw, since the activity may be stopping.
			if (!isCancelled() && needNotify && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		final int type = item.getGroupId();
		final int position = item.getItemId();

		if (position != -1) {
			switch (type) {
				// Setting a sound needs write-settings permission first and storage permission
				// second. Each path ends in setAsRingtone with the saved type and position.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2: // Notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3: // Alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				// Only records the item and shows progress dialog 3. onPrepareDialog then starts
				// the matching fetch for it.
				case 6: { // Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				case 4: { // Share
					if (shareEnabled) {
						String text = null;
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null) {
								text = describeTrack(audioItem);
								// Falls back to the app's name in the listening_to text when the
								// description came back empty.
								if (text.length() == 0) {
									text = AppUtils.getAppName(this, themeColor);
									text = getString(R.string.listening_to, text);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				// Builds an AudioService PLAY intent for this position with the playlist id, the
				// manager prefix, the title and a PendingIntent for reloading the saved playlist.
				// It is wrapped in a PendingIntent the cache service fires after the download. Two
				// RequestCodes.next() values keep the two PendingIntents distinct.
				case 11: {  // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							String title = audioItem.title;
							Intent playbackIntent = new Intent("com.beltetra.audio.action.PLAY", null, this, AudioService.class);

							playbackIntent.putExtra("com.beltetra.extra.TRACK_INDEX", position);
							playbackIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);

							if (playlist != null) {
								playbackIntent.putExtra("com.beltetra.extra.PLAYLIST_ID", playlist.id);
							}
							playbackIntent.putExtra("com.beltetra.extra.PLAYLIST_MANAGER_PREFIX", Radio230798_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playbackIntent.putExtra("com.beltetra.extra.TITLE", title);
							}

							Intent loadIntent = Radio230798_PlaylistManager.createLoadIntent(this, "Radio230798_playlist.json");
							playbackIntent.putExtra("com.beltetra.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent cacheIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);

							if (cacheIntent != null) {
								// Calls the bound cache service directly when available, otherwise
								// sends the same request as a DOWNLOAD intent with autoplay on.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, cacheIntent);
								} else {
									Intent downloadIntent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY_INTENT", cacheIntent);
									startService(downloadIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Downloads without playing; live streams and undownloadable items are ignored.
				case 12: {  // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.beltetra.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13: {  // Cancel Download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case 14:  // Play
				case 15: {
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause and Stop act only when this row is the service's current track on this
				// playlist; other rows are ignored.
				case 16: {  // Pause
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent playTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playTrackIntent);
					}
					break;
				}

				case 17: {  // Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent playTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playTrackIntent);
					}
					break;
				}

				// For the playing track, the service releases it before the saved progress is
				// reset to 0, so playback does not keep the old position. Other tracks just have
				// their progress reset, which needs the cache service.
				case 18: {  // Clear cached progress
					if (audioService != null && playlist != null) {
						boolean clearedFile = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releaseCurrentTrack();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							clearedFile = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							clearedFile = true;
						}

						if (clearedFile) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes through the bound cache service, or through a DELETE intent when it is
				// not bound.
				case 19: {  // Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.beltetra.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.beltetra.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default:
					result = super.onContextItemSelected(item);
					break;
			}

		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio230798_activity_title);

		// Inflating the stub with inflated id -1 (View.NO_ID) lets the inflated controls keep the
		// ids from radio_controls, so the play, pause and stop lookups below find them.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
		vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(-1);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}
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

		// Instantiate the layout manager used to manage the layout of
		// RecyclerView items.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip a full relayout when only item contents change, as
		// with notifyDataSetChanged here.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getAccentColor(this);
		}

		// Obtain any state that was set prior to rotating the activity.
		boolean downloadPending = false;
		// Restores what onSaveInstanceState wrote; the keys must match those used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			downloadPending = pendingItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Auto-play is read only on a fresh create, so a rotation does not restart the
			// requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Don't auto-play if we're restoring state after an orientation change,
		// or if we're coming from an app notification.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, an expandable playlist is loaded from the saved
		// file; otherwise it is built from the resource arrays at once.
		if (!Radio230798_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio230798_track_types, R.array.Radio230798_track_files);

			// Ask the playlist manager to load the saved playlist.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Refreshing on expiry is skipped while the info dialog is open or an info fetch
				// was under way; the max age is then 0 instead of 86,400,000 (24 × 3,600 × 1,000).
				boolean refreshIfExpired = !showingTrackInfo && !downloadPending;
				long maxAge = refreshIfExpired ?  // One day in milliseconds, if refreshing is allowed.
						86400000L : 0L;
				Intent loadIntent = new Intent("com.beltetra.Radio230798.PlaylistManager.action.LOAD", null, this, Radio230798_PlaylistManager.class);
				loadIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230798_playlist.json");
				loadIntent.putExtra("com.beltetra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			// Otherwise, build the playlist from the resources.
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio230798/radio_playlist_792495_516441_230798";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio230798_track_files,
						R.array.Radio230798_track_titles, R.array.Radio230798_track_descriptions,
						R.array.Radio230798_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio230798_track_types, R.array.Radio230798_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
				}
			}
			if (Radio230798_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys then control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply theme colors to the player controls.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		// Dialog 2 shows the track info, dialog 3 shows progress while the
		// track info is being retrieved.
		switch (id) {
			case 2: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.
						Builder(this);

				builder
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				result = builder.create();
				break;
			}

			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so no
				// info dialog appears later.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				result = dialog;
				break;
			}

			default: {
				result = super.onCreateDialog(id);
			}
		}

		return result;


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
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

	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// Ask the audio service to stop playing.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			case R.id.share: {
				String text = "";
				Intent intent = null;

				// Prefers the service's now-playing text and the remote uri. Example: "Jazz FM" on
				// a remote item gives the listening_to text plus " " and the uri. Without a
				// current track it describes the playlist's current item, then falls back to the
				// app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.isRemote()) {
						if (text.length() > 0) {
							text +=" ";
						}
						text+= curItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = describeTrack(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0) {
					text = AppUtils.getAppName(this, themeColor);
					text = getString(R.string.listening_to, text);
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
			}

			// Saves the scroll position and state before expanding, since the expanded list
			// replaces the adapter's contents.
			case R.id.refresh: {
				savePlaybackState();
				startPlaylistExpansion();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

				if (item.getItemId() == R.id.shuffle_mode_on) {
					mode = Playlist.ShuffleMode.SHUFFLE;
				}

				setPlaylistMode(mode, null);
				// result stays false, so the menu item also reaches the superclass.
				result = false;
				break;
			}

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				// Without a playlist the repeat change is skipped and the item goes to the
				// superclass.
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

					if (item.getItemId() == R.id.repeat_mode_all) {
						mode = Playlist.RepeatMode.ALL_TRACKS;
					} else if (item.getItemId() == R.id.repeat_mode_single) {
						mode = Playlist.RepeatMode.ONE_TRACK;
					}

					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				result = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default:
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title string instead.
						textView.setText(trackTitle == null || trackTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackTitle);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View rule = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					rule = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					rule = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					rule = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					rule = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after layout, when the
								// description has its height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Live streams fetch stream info unless their address failed before, which opens the
			// dialog at once with empty info. Files read metadata from the bundled asset or
			// through MetadataLoader.
			case 3: {
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewUrl(audioItem.uri)) {
							pendingItem = audioItem;
							StreamInfoTask.ResultListener loadListener = new StreamInfoTask.ResultListener() {
								@Override
								public void onStreamInfo(StreamInfo result) {
									showTrackInfo(audioItem, result);
								}
							};

							StreamInfoTask task = new StreamInfoTask(loadListener);
							currentTask = task;
							task.execute(new String[] { audioItem.uri });
						} else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						pendingItem = audioItem;
						MetadataTask.Listener loadListener = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(String title, String artist, String album, String year) {
								trackArtist = artist;
								trackAlbum = album;
								trackYear = year;
								showTrackInfo(audioItem, null);
							}
						};

						if (audioItem.isAsset()) {

							AssetInfoTask task = new AssetInfoTask(loadListener);
							currentTask = task;

							try {
								String filename = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed. Example: folder "music"
								// and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									filename = folder +
											"/" +
											filename;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							} catch (IOException err) {
								err.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							MetadataLoader task = new MetadataLoader(loadListener);
							currentTask = task;
							task.execute(new String[] { audioItem.uri });
						}
					}
				} else {
					// The item whose info was requested is no longer available.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		switch (request) {
			case 1: {  // Ringtone
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {  // Notification
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {  // Alarm
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(request, permissions, results);
				break;
		}

		permissionType = -1;
		permissionTrack = -1;
	}

	/**
	 * Returns from the write settings screen and continues setting the
	 * ringtone if the permission was granted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used when opening the write-settings screen. When permission now exists
		// and a request is still pending, the flow continues to the storage step; otherwise the
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionType != -1 && permissionTrack != -1) {
					requestStoragePermission(permissionType, permissionTrack);
				}
			} else {
				permissionType = -1;
				permissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Refreshes the ads when the activity restarts with an expandable playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads refresh on restart only when the playlist is expandable.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// configChanging is cleared again in onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and the playlist state so they can be restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The preferred player type is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent serviceIntent = new Intent("com.beltetra.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.beltetra.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.beltetra.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.beltetra.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Radio230798.AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.beltetra.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.beltetra.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Radio230798.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.beltetra.Radio230798.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.beltetra.Radio230798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.beltetra.Radio230798.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.beltetra.Radio230798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.beltetra.Radio230798.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Radio230798.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves the playlist, unbinds from the audio service and unregisters the
	 * broadcast receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		blinker.stop();
		if (playlistExpandable && !Radio230798_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again next time; this also lets
		// updatePlaybackUi reset the title on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Applies the toolbar swatch colors to the player controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatchTextColor) {
		if (color != -1) {
			controlsBackgroundColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the layout of the activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns the name of the activity type for analytics reporting.
	 * 
	 * @return The name of the activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Returns the name of the activity for analytics reporting.
	 * 
	 * @return The title of the activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio230798_activity_title);
	}

	/**
	 * Returns the parent activity class names.
	 *
	 * @return The array with the parent class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return (String[]) getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Indicates whether this activity is a content detail page.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns whether a parent activity can be reached by using Up Navigation.
	 *
	 * @return Returns true if a prior activity (in the parent chain) can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	/**
	 * Indicates whether the activity handles a custom window color.
	 * @return Returns false.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Indicates whether the activity has a toolbar.
	 *
	 * @return Returns true.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Creates the event name in lower case for analytics reporting.
	 *
	 * @return The event name.
	 */
	private static String getAnalyticsEvent() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Hands a new playlist to the PlaylistManager and launches a service intent
	 * to start playlist expansion.
	 */
	private void startPlaylistExpansion() {
		Intent playlistIntent = new Intent("com.beltetra.Radio230798.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio230798_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio230798/radio_playlist_792495_516441_230798";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio230798_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.beltetra.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230798_track_files);
		playlistIntent.putExtra("com.beltetra.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230798_track_titles);
		playlistIntent.putExtra("com.beltetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230798_track_descriptions);
		playlistIntent.putExtra("com.beltetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230798_track_types);
		playlistIntent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230798_playlist.json");
		playlistIntent.putExtra("com.beltetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates a new PlaylistAdapter if necessary and sets its underlying list resource based on
	 * the current Playlist.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230798);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Play the requested track if the player is stopped, or paused on another playlist.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as onServiceConnected: play only when stopped, or paused on another
				// playlist, so running playback is not interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no requested track and no first-track auto-play, the method ends without
				// touching autoPlayFirst.
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * @return Retrieves the shuffle mode as defined in the Playlist class. Defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// mode is always null at the check below, so the order is the playlist's mode, then the
		// service's, then SEQUENTIAL.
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

	/**
	 * Saves the first visible list item index and the playlist state so they can be restored.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			// RecyclerView reports no fully visible item as -1, the same value as
			// ListView.INVALID_POSITION, so the saved index falls back to 0.
			if (firstVisible == ListView.INVALID_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// Playback state and current index are stored with the scroll index in the
						// activity's own preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves the playlist to storage.
	 */
	private void savePlaylist() {
		// The manager's static current playlist must be set before the SAVE service starts,
		// because it reads the list from there rather than from the intent.
		Intent intent = new Intent("com.beltetra.Radio230798.PlaylistManager.action.SAVE", null, this, Radio230798_PlaylistManager.class);
		intent.putExtra("com.beltetra.PlaylistManager.extra.FILENAME", "Radio230798_playlist.json");
		// We have to set the newly modified playlist into the PlaylistManager.
		Radio230798_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Determines if this activity's playlist is the one the audio service is playing.
	 *
	 * @return Returns true if the playlist is the audio service's playlist.
	 */
	private boolean isPlaylistPlaying() {
		// False whenever the service or the playlist is missing, which makes every UI sync method
		// a no-op until both exist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Determines if the app is allowed to change system settings.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		// Below Android 6.0 no runtime write-settings permission exists, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Determines if the current Android device has telephony functionality.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts the refresh animation, or remembers to start it once the
	 * refresh menu item is available.
	 */
	private void startRefreshAnimation() {
		// With the menu item present the spinner shows at once and the pending flag clears;
		// otherwise the request waits in progressPending.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Synchronizes the UI with the playback state of the AudioService.
	 */
	private void updatePlaybackUi() {
		// Does nothing unless this playlist is the service's. The title is set from the service
		// only when the title view is not cached, and progress updates are scheduled only while
		// playing.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String time;

				if (position != -1) {
					time = TimeFormatter.format(position);
				} else {
					time = "0:00";
				}

				setTimeText(time);

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	/**
	 * Handler for the click events in the player controls.
	 *
	 * @param v
	 *            The view being clicked.
	 */
	@Override
	public void onClick(View v) {
		// Play hands the playlist to the service and plays its current index, or 0 without a
		// playlist. Prev and next go through the service when it plays this list, else they only
		// move the playlist's own position.
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playTrackIntent.putExtra("com.beltetra.extra.TRACK_INDEX",  playlist != null ? playlist.getCurrentIndex() : 0);
					playTrackIntent.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
					startService(playTrackIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent playTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playTrackIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent playTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playTrackIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent playTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playTrackIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent playTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playTrackIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// turns shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE ,getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL ,getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there
				// is no playlist.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Adds the items to the list context menu.
	 *
	 * @param menu The menu to add the items to
	 * @param position  The position of the item as represented in the underlying playlist array
	 */
	@Override
	public void onCreatePlaylistItemContextMenu(ContextMenu menu, int position) {
		// Group ids 1 to 4 and 6 match the cases in onContextItemSelected, and each item id
		// carries the playlist position. Invalid positions add nothing.
		AudioItem audioItem;

		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, which setAsRingtone checks again.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Handles a click on an item by playing it
	 *
	 * @param   position  The position of the item as represented in the underlying playlist array
	 */
	@Override
	public void onPlaylistItemClick(int position) {
		// Negative positions are ignored; others start playback of that row.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}


}
