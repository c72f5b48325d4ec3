/*
 * Drives Radio230804_PlaylistManager and the other stations' managers through their intents
 * against the RadioServer that AppHost starts, recording every local broadcast they send. handle
 * builds a fresh service for each intent, calls onHandleIntent on the test thread, then idles the
 * main looper so that queued broadcasts reach the receiver registered in setUp. Tests assert the
 * ordered broadcast actions and the STATUS extra. They also read or set the manager's static
 * current playlist, which carries over from one handled intent to the next.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast names carry the station's name, so each manager answers only its own;
	 * the extra keys below share one prefix for every station.
	 */
	private static final String PREFIX = "com.beltetra.Radio230804.PlaylistManager.";
	private static final String EXTRA = "com.beltetra.PlaylistManager.extra.";

	private RadioServer server;
	private final List<Intent> broadcasts = new ArrayList<>();
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// An IntentFilter matches an intent only when the filter lists every category the intent
		// carries, so DEFAULT is listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Kept in arrival order; handle clears this list before each intent, so index 0 is
				// always the first broadcast of the latest intent.
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Each test starts its own server in setUp, so each test must stop it here.
		server.stop();
	}

	/** Runs one intent through a new manager, as the device would, and returns the actions sent. */
	private List<String> handle(Intent intent) {
		broadcasts.clear();
		// create() runs onCreate, as the system would before it delivers an intent; onHandleIntent
		// is then called directly, so the work runs on this thread.
		Radio230804_PlaylistManager manager = Robolectric.buildService(Radio230804_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so the list stays empty until
		// the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// Strips the station prefix: com.beltetra.Radio230804.PlaylistManager.broadcast.ERROR
			// becomes broadcast.ERROR.
			actions.add(broadcast.getAction().substring(PREFIX.length()));
		}
		return actions;
	}

	private Intent expandIntent() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.id = "Radio230804";
		// The expand is given a current playlist carrying the station's id, set through the static
		// setter before the intent runs.
		Radio230804_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Radio230804_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio230804_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio230804_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio230804_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio230804_track_types);
		intent.putExtra(EXTRA + "FILENAME", "Radio230804_playlist.json");
		// Saving after expanding is what makes an expand report PLAYLIST_SAVED after
		// PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent loadIntent(String file, long maxAge) {
		Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio230804_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", file);
		// The tests below show the rule: a file older than this many milliseconds loads as STALE,
		// and 0 turns the check off.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	@Test
	public void expandFetchesThePlaylistFileSavesItAndLoadsItBack() {
		assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), handle(expandIntent()));
		Playlist expanded = Radio230804_PlaylistManager.getCurrentPlaylist();
		// songs.m3u's two files take the playlist entry's place, before the station's stream.
		assertEquals(3, expanded.size());
		assertEquals("http://localhost:8765/media/song1.mp3", expanded.getUri(0));
		assertEquals("Stub Artist - Song One", expanded.getItem(0).title);
		assertEquals(AudioItem.TrackType.FILE, expanded.getItem(1).type);
		assertTrue(expanded.getItem(2).type.isLiveStream());

		// With the current playlist cleared, only a successful read of the saved file can set it
		// again.
		Radio230804_PlaylistManager.setCurrentPlaylist(null);
		// 86400000 ms is one day, far above the age of a file that was just saved.
		assertEquals(List.of("broadcast.PLAYLIST_LOADED"), handle(loadIntent("Radio230804_playlist.json", 86400000L)));
		assertTrue(expanded.isSamePlaylist(Radio230804_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void loadReportsMissingAndStaleFiles() throws Exception {
		// A missing file ends in PLAYLIST_NOT_LOADED with STATUS NOT_FOUND; a max age of 0 keeps
		// the age check out of it.
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"), handle(loadIntent("missing.json", 0L)));
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

		handle(expandIntent());
		// The 20 ms sleep makes the file that was just saved older than the 10 ms limit below.
		Thread.sleep(20);
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"), handle(loadIntent("Radio230804_playlist.json", 10L)));
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// A max age of 0 turns the age check off.
		assertEquals(List.of("broadcast.PLAYLIST_LOADED"), handle(loadIntent("Radio230804_playlist.json", 0L)));
	}

	@Test
	public void expansionFailsForAnUnreachablePlaylistFileAndAfterCancel() {
		// With the server down the playlist file can't be fetched, so the expand ends in a single
		// ERROR broadcast.
		server.stop();
		assertEquals(List.of("broadcast.ERROR"), handle(expandIntent()));
		assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

		Radio230804_PlaylistManager manager = Robolectric.buildService(Radio230804_PlaylistManager.class).create().get();
		Intent cancel = new Intent(PREFIX + "action.CANCEL", null, context, Radio230804_PlaylistManager.class);
		// The cancel goes to onStartCommand and not to onHandleIntent. The expand handled next
		// then reports CANCELLED_EXPANDING rather than failing on the stopped server.
		manager.onStartCommand(cancel, 0, 1);
		// Drops anything sent so far, so index 0 can only be the expand's broadcast.
		broadcasts.clear();
		manager.onHandleIntent(expandIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Every station's manager: a saved file that is no playlist ends the load in ERROR_LOADING, and
	 * an expand after a cancel is reported once, as cancelled.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void everyManagerReportsABrokenFileAndACancelledExpandOnce() throws Exception {
		// Each station runs the same two checks through reflection, with its own receiver that
		// collects only that station's PLAYLIST_NOT_LOADED and ERROR broadcasts.
		for (String station : new String[] {"Radio230798", "Radio230799", "Radio230800", "Radio230801", "Radio230802",
				"Radio230803", "Radio230804", "Radio230806", "Radio261432"}) {
			String prefix = "com.beltetra." + station + ".PlaylistManager.";
			// For example, com.beltetra.Radio230798.PlaylistManager. becomes
			// com.beltetra.Radio230798_PlaylistManager.
			Class<?> cls = Class.forName(prefix.replace(".PlaylistManager.", "_PlaylistManager"));
			Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
			// getDeclaredMethod finds the method whatever its access; setAccessible lets invoke
			// call it from this class.
			onHandleIntent.setAccessible(true);
			List<Intent> sent = new ArrayList<>();
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					sent.add(intent);
				}
			}, filter);
			try (OutputStream out = context.openFileOutput(station + "_broken.json", Context.MODE_PRIVATE)) {
				// Truncated JSON: the file exists but can't be parsed.
				out.write("{\"timestamp\":".getBytes());
			}
			Object manager = Robolectric.buildService((Class<? extends Service>) cls).create().get();
			Intent load = new Intent(prefix + "action.LOAD", null, context, cls);
			load.putExtra(EXTRA + "FILENAME", station + "_broken.json");
			// A max age of 0 skips the age check, so any failure must come from reading the file.
			load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
			onHandleIntent.invoke(manager, load);
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one broadcast across PLAYLIST_NOT_LOADED and ERROR, and it carries
			// ERROR_LOADING.
			assertEquals(station, 1, sent.size());
			assertEquals(station, "ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));

			sent.clear();
			// setCurrentPlaylist is static, so invoke gets a null receiver; a bare expander's
			// build gives the expand a current playlist.
			cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist.PlaylistExpander(context).build());
			((Service) manager).onStartCommand(new Intent(prefix + "action.CANCEL", null, context, cls), 0, 1);
			// This EXPAND carries no extras; after the cancel it still yields exactly one
			// broadcast, CANCELLED_EXPANDING.
			onHandleIntent.invoke(manager, new Intent(prefix + "action.EXPAND", null, context, cls));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(station, 1, sent.size());
			assertEquals(station, "CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void saveWithoutAPlaylistIsAnError() {
		Radio230804_PlaylistManager.setCurrentPlaylist(null);
		Intent save = new Intent(PREFIX + "action.SAVE", null, context, Radio230804_PlaylistManager.class);
		save.putExtra(EXTRA + "FILENAME", "Radio230804_playlist.json");
		assertEquals(List.of("broadcast.ERROR"), handle(save));
		assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// The failed save leaves the current playlist null rather than creating one.
		assertNull(Radio230804_PlaylistManager.getCurrentPlaylist());
	}
}
