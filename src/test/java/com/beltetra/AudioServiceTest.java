/*
 * Drives the player service directly: setup creates and starts it with START, binds through its
 * own binder, and records every local broadcast in heard. Tests send commands as started-service
 * intents to that same instance and advance the main looper's clock to move playback along. They
 * check broadcast order, playlist state and the foreground notification. ShadowMediaPlayer stands
 * in for the decoder, so tracks have fixed lengths and errors can be scheduled at set offsets.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Only the URIs matter here, since the shadow player gives every source the media info set in
	 * startAndBind.
	 */
	private static final String SONG1 = "http://localhost:8765/media/song1.mp3";
	private static final String SONG2 = "http://localhost:8765/media/song2.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the screens' AudioServiceReceivers hear: "ACTION extra". */
	private final List<String> heard = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void startAndBind() {
		// The device's decoder: every source is a 10 s track, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		IntentFilter filter = new IntentFilter("com.beltetra.broadcast.STATE_CHANGED");
		filter.addAction("com.beltetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.beltetra.broadcast.POSITION_CHANGED");
		filter.addAction("com.beltetra.broadcast.TRACK_CHANGED");
		filter.addAction("com.beltetra.broadcast.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().replace("com.beltetra.broadcast.", "");
				// Only one extra is recorded, chosen in the order STATE, SEEK_POSITION,
				// ERROR_MESSAGE, then NOW_PLAYING_TEXT. An intent without the chosen extra is
				// recorded as the bare action, for example "TRACK_CHANGED".
				Object extra = intent.getExtras() == null ? null : intent.getExtras().get(
						intent.hasExtra("com.beltetra.extra.STATE") ? "com.beltetra.extra.STATE"
						: intent.hasExtra("com.beltetra.extra.SEEK_POSITION") ? "com.beltetra.extra.SEEK_POSITION"
						: intent.hasExtra("com.beltetra.extra.ERROR_MESSAGE") ? "com.beltetra.extra.ERROR_MESSAGE"
						: "com.beltetra.extra.NOW_PLAYING_TEXT");
				heard.add(extra == null ? action : action + " " + extra);
			}
		}, filter);

		// As a screen's onStart: bind with the START intent; the host runs the service.
		Intent start = new Intent("com.beltetra.audio.action.START", null, app, AudioService.class)
				.putExtra("com.beltetra.extra.PLAYER_TYPE", 3);
		// Start id 1; commands then use 2 and later ids.
		controller = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
		// bindService hands back the service's own binder, whose serviceReference yields this same
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				controller.get().onBind(start));
		app.bindService(start, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected is delivered through the main looper, so service is set only after
		// this idle.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void command(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index sends no TRACK_INDEX extra.
		if (index >= 0) {
			intent.putExtra("com.beltetra.extra.TRACK_INDEX", index);
		}
		// Every command reuses start id 2.
		controller.withIntent(intent).startCommand(0, 2);
		idle();
	}

	private static Playlist twoSongs(String id) {
		return new Playlist(id, Arrays.asList(
				new AudioItem("Song 1", "", SONG1, AudioItem.TrackType.FILE),
				new AudioItem("Song 2", "", SONG2, AudioItem.TrackType.FILE)));
	}

	@Test
	public void playsPausesSkipsByTheModesAndStops() {
		Playlist playlist = twoSongs("com.beltetra.Radio230798");
		service.setPlaylist(playlist);
		// Matches the START intent's PLAYER_TYPE; the test checks that the value survives playing.
		service.playerType = 3;
		service.setAutoPlay(false);

		command(service.getPlayAction(), 0);
		// The track change and title come first, then Preparing, and, with no preparation delay,
		// Playing within a single idle.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Song 1",
				"STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals(3, service.playerType);
		// The foreground notification reopens the playlist's screen.
		Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.beltetra.Radio230798", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));

		// Plays for 3000 ms, so pausing reports that position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		heard.clear();
		command(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 3000"), heard);
		assertEquals(3000, service.getPosition());
		// Play with index 0 while paused on track 0 resumes at 3000 ms instead of restarting.
		command(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(3000, service.getPosition());

		command(service.getNextAction(), -1);
		assertEquals("Song 2", service.getNowPlayingText());
		command(service.getPreviousAction(), -1);
		assertEquals("Song 1", service.getNowPlayingText());

		// At the end of a track the modes choose: the same one again, then on, then nothing.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// A full 10 s track under ONE_TRACK lands on song 1 again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(SONG1, service.getCurrentItem().uri);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Under OFF the next 10 s move on to song 2, the last track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(SONG2, service.getCurrentItem().uri);
		heard.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		// When the last track ends, Stopped is sent, then an empty now-playing text, and both
		// index and position become -1.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), heard);
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals(-1, service.getPosition());

		// Playing track 1 and then stopping clears the item and removes the foreground
		// notification.
		command(service.getPlayAction(), 1);
		command(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertEquals(null, service.getCurrentItem());
		assertEquals(null, shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aMissingAssetOrABrokenStreamStopsWithAnError() {
		Playlist playlist = new Playlist("com.beltetra.Radio230798", Arrays.asList(
				new AudioItem("Jingle", "", "jingle.mp3", AudioItem.TrackType.ASSET),
				new AudioItem("Live", "", "http://localhost:8765/stream/radio1", AudioItem.TrackType.STREAM)));
		// This folder holds no jingle.mp3, so the asset fails to play.
		playlist.folder = "Radio230798/none";
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 0);
		// Only the last broadcast is checked; the error names the item's title.
		assertEquals("ERROR Unable to play Jingle", heard.get(heard.size() - 1));
		assertTrue(service.isStopped());

		// The stream drops after 2 s.
		ShadowMediaPlayer.MediaInfo dropping = new ShadowMediaPlayer.MediaInfo(60000, 0);
		dropping.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> dropping);
		command(service.getPlayAction(), 1);
		assertTrue(service.isStreaming() && service.isPlaying());
		heard.clear();
		// Advancing 3 s passes the 2 s error: Stopped is broadcast before ERROR.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Live"), heard);
		assertEquals(null, service.getCurrentItem());
	}

	@Test
	public void autoPlayWaitsForTheManagerToLoadItsList() {
		// The auto-play PLAY of a finished download, sent when the service holds no list.
		Intent load = new Intent("com.beltetra.Radio230799.PlaylistManager.action.LOAD")
				.setClassName(app, "com.beltetra.Radio230799_PlaylistManager");
		Intent play = new Intent("com.beltetra.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.beltetra.extra.TRACK_INDEX", 1)
				.putExtra("com.beltetra.extra.PLAYER_TYPE", 3)
				.putExtra("com.beltetra.extra.PLAYLIST_ID", "com.beltetra.Radio230799")
				.putExtra("com.beltetra.extra.PLAYLIST_MANAGER_PREFIX", "com.beltetra.Radio230799.PlaylistManager.")
				.putExtra("com.beltetra.extra.TITLE", "Song 2")
				.putExtra("com.beltetra.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 2);
		// Exactly one LOAD has gone out and nothing plays yet.
		assertEquals(1, countLoads());
		assertTrue(service.isStopped());

		// Another station's list loading does not start it; its own list does.
		AudioService.onPlaylistLoaded(twoSongs("com.beltetra.Radio230801"));
		idle();
		assertTrue(service.isStopped());
		Playlist loaded = twoSongs("com.beltetra.Radio230799");
		AudioService.onPlaylistLoaded(loaded);
		idle();
		assertNotNull(service.getCurrentItem());
		assertEquals(SONG2, service.getCurrentItem().uri);
		// Compared by identity: the service plays the loaded list object itself, with track 1
		// being SONG2.
		assertTrue(loaded == service.getPlaylist());

		// A second auto-play of another list plays from the loaded one at once; after an expansion
		// replaced that list it is loaded again.
		service.setPlaylist(twoSongs("com.beltetra.Radio230801"));
		// The same PLAY while holding a different list finds the loaded list again without sending
		// a new LOAD.
		controller.withIntent(play).startCommand(0, 3);
		idle();
		assertTrue(loaded == service.getPlaylist());
		assertEquals(1, countLoads());
		// After onPlaylistExpanded the kept list is no longer reused, so the next PLAY sends a
		// second LOAD.
		AudioService.onPlaylistExpanded(loaded);
		idle();
		service.setPlaylist(twoSongs("com.beltetra.Radio230801"));
		controller.withIntent(play).startCommand(0, 4);
		idle();
		assertEquals(2, countLoads());
	}

	/**
	 * Counts every started-service intent over the whole test whose action ends in
	 * PlaylistManager.action.LOAD.
	 */
	private int countLoads() {
		int loads = 0;
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			loads += intent.getAction().endsWith("PlaylistManager.action.LOAD") ? 1 : 0;
		}
		return loads;
	}
}
