/*
 * Drives SetRingtoneService on the test thread with one asset track per call and checks both
 * outcomes. On success, the track's bytes go into a new media-store entry flagged for the
 * requested sound type, that entry becomes the system default for the type, and one RINGTONE_SET
 * broadcast follows. For a track that can't be read, one ERROR broadcast names the file and no
 * default is set. A local receiver registered before each test collects every broadcast in
 * received.
 */
package com.beltetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String FOLDER = "Radio230798/radio_playlist_792495_516441_230798";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter("com.beltetra.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.beltetra.SetRingtoneService.ERROR");
		// All of an intent's categories must be in the filter, so adding the default category lets
		// broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/**
	 * Calling onHandleIntent directly runs the service's work synchronously. Idling the main
	 * looper afterwards delivers the local broadcasts, which LocalBroadcastManager dispatches
	 * through it.
	 */
	private void run(String file, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_ITEM",
				new AudioItem("Demo", "", file, AudioItem.TrackType.ASSET));
		intent.putExtra("com.beltetra.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.beltetra.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
		byte[] asset;
		try (InputStream in = app.getAssets().open(FOLDER + "/ringtone_demo.mp3")) {
			asset = in.readAllBytes();
		}
		// The device's media store: the service's insert gets the next id and its bytes land here.
		ShadowContentResolver media = shadowOf(app.getContentResolver());
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			// Each insert gets the next id starting at 1, so round i expects entry i + 1; for
			// example, the ringtone round expects the media URI ending in 1.
			Uri expected = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1));
			ByteArrayOutputStream stored = new ByteArrayOutputStream();
			// Registering the stream makes the service's write to that entry land in stored, so
			// its bytes can be compared with the asset.
			media.registerOutputStream(expected, stored);
			received.clear();

			run("ringtone_demo.mp3", types[i]);

			assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			assertArrayEquals(asset, stored.toByteArray());
			assertTrue(media.getInsertStatements().get(i).getContentValues().getAsBoolean(flags[i]));
			// received is cleared at the start of each round, so each call must send exactly one
			// broadcast.
			assertEquals(1, received.size());
			assertEquals("com.beltetra.SetRingtoneService.RINGTONE_SET", received.get(0).getAction());
		}
	}

	@Test
	public void unreadableTrackBroadcastsErrorWithItsMessage() {
		run("missing.mp3", RingtoneManager.TYPE_ALARM);

		assertEquals(1, received.size());
		assertEquals("com.beltetra.SetRingtoneService.ERROR", received.get(0).getAction());
		assertTrue(received.get(0).getStringExtra("com.beltetra.extra.ERROR_MESSAGE").contains("missing.mp3"));
		// Nothing sets the alarm default in this test, so the failed call must leave it null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
