/*
 * Tests the cache service end to end against the stub server: download, reuse, overwrite, cancel,
 * delete, reloading the saved index, and failing downloads. Each test starts with a fresh service
 * switched to the shared index, and a receiver records its local broadcasts. The tests wait with
 * runUntil for a state or a broadcast, running started-service intents by hand and advancing the
 * main looper. After each test the receiver, the services and the registry entry for the index are
 * cleared; the server runs once for the whole class.
 */
package com.beltetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import radioserver.RadioServer;

/**
 * AudioCacheService with its real helpers and the stub radio server. The test is the host: it runs
 * each started service intent in order (same instance while it runs) and lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Served from stubs/radioserver/media/song1.mp3, which the tests compare byte for byte.
	 */
	private static final String SONG = "http://localhost:8765/media/song1.mp3";
	private static RadioServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Cleared before each awaited step so that broadcasts from earlier steps cannot satisfy a
	 * wait.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private int startId;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private AudioCacheService cache;

	@BeforeClass
	public static void startServer() throws Exception {
		// Uses AppHost's retry while the port is busy.
		server = AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// CATEGORY_DEFAULT lets the filter also match broadcasts that carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Full actions are com.beltetra.AudioCache.broadcast. followed by the suffix; saw matches
		// on the suffix only.
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
			filter.addAction("com.beltetra.AudioCache.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		startCache();
	}

	/** LocalBroadcastManager and the cache registry are static: this test's receivers and maps go. */
	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		running.values().forEach(ServiceController::destroy);
		// Clears the static registry's map for the index so the next test's service starts from
		// the saved file rather than this test's items.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** The screens' start: bind, then switch to the shared index, which loads it (ERROR: no index yet). */
	private void startCache() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		running.put(AudioCacheService.class, controller);
		cache = controller.get();
		// Cleared before switchCache so the wait sees only this load's LOADED or ERROR.
		broadcasts.clear();
		cache.switchCache("audio_cache.dat");
		// ERROR is accepted because a fresh run has no index file yet.
		runUntil(() -> saw("LOADED") || saw("ERROR"));
	}

	private void runUntil(BooleanSupplier done) {
		// Up to 200 rounds of 50 ms. Unlike AppHost, a condition that is never met fails the test
		// through assertTrue.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = running.get(cls);
			// Any service that has stopped itself is rebuilt here, with no exception for the
			// player.
			if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
				if (controller != null) {
					controller.destroy();
				}
				controller = Robolectric.buildService(cls, intent).create();
				running.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private boolean saw(String action) {
		// Matching is by suffix, so LOADED is also seen when a DOWNLOADED broadcast arrives.
		return broadcasts.stream().anyMatch(b -> b.getAction().endsWith(action));
	}

	private CacheItem.CacheState state(String uri) {
		// Read afresh on every poll, so waits always see the item's latest state.
		return cache.getCacheItem(uri).state;
	}

	private void download(String uri) {
		broadcasts.clear();
		// true only means the request was accepted. The wait needs both the DOWNLOADED state and
		// SAVED, after which the first test finds the item's file name in audio_cache.dat.
		assertTrue(cache.downloadFile(uri));
		runUntil(() -> state(uri) == CacheItem.CacheState.DOWNLOADED && saw("SAVED"));
	}

	@Test
	public void downloadEndsDownloadedWithFileAndSavedIndex() throws Exception {
		download(SONG);

		CacheItem item = cache.getCacheItem(SONG);
		assertTrue(item.complete);
		// The source file path is relative to the directory the tests run in.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/radioserver/media/song1.mp3")),
				Files.readAllBytes(Paths.get(cache.getFilePath(SONG))));
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath())).contains(item.fileName));
		// The service has left the foreground once the download ended.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cachedFileIsReusedUnlessOverwritten() throws Exception {
		download(SONG);
		File file = new File(cache.getFilePath(SONG));
		// Replaces the cached bytes, so the final comparison shows whether the file was downloaded
		// again.
		Files.write(file.toPath(), "old".getBytes());

		// With overwrite false, the existing file is kept: ALREADY_IN_CACHE is broadcast and the
		// item returns to READY.
		assertTrue(cache.download(SONG, false, false, null));
		runUntil(() -> saw("ALREADY_IN_CACHE") && state(SONG) == CacheItem.CacheState.READY);
		assertTrue(shadowOf(cache).isForegroundStopped());

		broadcasts.clear();
		// The same request sent as a started-service intent with OVERWRITE true; runUntil delivers
		// it to the running instance.
		Intent intent = new Intent("com.beltetra.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra("com.beltetra.extra.FROM_URI", SONG);
		intent.putExtra("com.beltetra.extra.OVERWRITE", true);
		app.startService(intent);
		runUntil(() -> state(SONG) == CacheItem.CacheState.DOWNLOADED && saw("SAVED"));
		// The "old" bytes are gone, so the file was fetched again.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/radioserver/media/song1.mp3")), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cancelStopsDownloadAndRemovesFile() {
		// A live stream does not end, so the item stays DOWNLOADING until it is cancelled.
		String stream = "http://localhost:8765/stream/radio1";
		assertTrue(cache.downloadFile(stream));
		runUntil(() -> state(stream) == CacheItem.CacheState.DOWNLOADING);

		cache.cancelDownload(stream);
		runUntil(() -> state(stream) == CacheItem.CacheState.CANCELLED && saw("SAVED"));
		assertFalse(new File(cache.getFilePath(stream)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesCachedFile() {
		download(SONG);
		String path = cache.getFilePath(SONG);

		// After a delete the item stays in the index as READY and is no longer complete.
		assertTrue(cache.deleteCachedFile(SONG));
		runUntil(() -> saw("DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(cache.getCacheItem(SONG).complete);
		assertEquals(CacheItem.CacheState.READY, state(SONG));

		// The service goes before the delete reports back: the registry's map still learns of it.
		download(SONG);
		broadcasts.clear();
		assertTrue(cache.deleteCachedFile(SONG));
		// The service is destroyed before its DELETED broadcast arrives, yet the static map must
		// still record the delete.
		running.remove(AudioCacheService.class).destroy();
		runUntil(() -> saw("DELETED"));
		assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").getItem(SONG).complete);
	}

	@Test
	public void savedIndexLoadsIntoNewService() {
		download(SONG);
		// Drops both the service and the in-memory map, so the new service can learn of the song
		// only from the saved index.
		running.remove(AudioCacheService.class).destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);

		startCache();
		// Only the saved index can make the item DOWNLOADED here.
		assertTrue(saw("LOADED"));
		CacheItem item = cache.getCacheItem(SONG);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.complete);
		assertTrue(new File(cache.getFilePath(SONG)).exists());
	}

	@Test
	public void unreachableOrRefusedDownloadEndsInError() {
		// One URI has no server listening on port 1, and the other is a page the stub server
		// refuses to download. Each must end in ERROR with a message starting "Download", leave no
		// file and leave the foreground.
		for (String uri : new String[] {"http://localhost:1/song.mp3", "http://localhost:8765/stream/radio1/7.html"}) {
			broadcasts.clear();
			assertTrue(cache.downloadFile(uri));
			runUntil(() -> state(uri) == CacheItem.CacheState.ERROR && saw("ERROR"));

			Intent error = broadcasts.stream().filter(b -> b.getAction().endsWith("ERROR")).findFirst().get();
			assertTrue(error.getStringExtra("com.beltetra.extra.ERROR_MESSAGE").startsWith("Download"));
			assertFalse(new File(cache.getFilePath(uri)).exists());
			assertTrue(shadowOf(cache).isForegroundStopped());
		}
	}
}
