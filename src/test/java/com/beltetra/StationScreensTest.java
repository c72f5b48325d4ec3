/*
 * Runs each scenario once per station screen, each on a fresh AppHost. As used here, the host
 * opens screens, returns the bound service, and runs the looper until a condition holds (runUntil)
 * or things settle (settle). The checks read the AudioService directly, comparing its shuffle
 * mode, repeat mode, play state and current index with what the screen's controls asked for. Every
 * loop body stops its host in finally, and the class name serves as the assertion message so that
 * a failure names its screen.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What the seven first station screens share: the shuffle and repeat indicators, leaving the
 * screen while paused or after the player went away, a requested track, and a screen opened
 * while another station plays. Each screen runs on a host of its own, as a user would use it.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

	private static final List<Class<? extends Activity>> SCREENS = List.of(Radio230798.class, Radio230799.class,
			Radio230801.class, Radio230802.class, Radio230803.class, Radio230804.class, Radio230806.class);

	@Test
	public void indicatorsCycleAndAStoppedScreenLetsThePlayerGo() throws Exception {
		for (Class<? extends Activity> cls : SCREENS) {
			AppHost host = new AppHost();
			try {
				ActivityController<? extends Activity> controller = host.open(cls);
				Activity screen = controller.get();
				AudioService player = host.service(AudioService.class);
				assertTrue(cls.getName(), host.runUntil(() -> player.isPlaying()));

				// Two clicks must go to SHUFFLE and back to SEQUENTIAL, so each screen starts
				// sequential.
				screen.findViewById(R.id.indicator_shuffle).performClick();
				assertEquals(cls.getName(), Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
				screen.findViewById(R.id.indicator_shuffle).performClick();
				assertEquals(cls.getName(), Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
				// Three clicks cycle the repeat mode through ONE_TRACK and ALL_TRACKS back to OFF.
				for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
						Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
					screen.findViewById(R.id.indicator_repeat).performClick();
					assertEquals(cls.getName(), mode, player.getPlaylist().repeatMode);
				}

				// Paused, the time blinks; the player then goes away and the user leaves.
				screen.findViewById(R.id.pause).performClick();
				assertTrue(cls.getName(), host.runUntil(() -> player.isPaused()));
				// The newest bound connection is taken to be this screen's. Calling
				// onServiceDisconnected on it acts as if the player had gone away.
				List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
				ServiceConnection connection = bound.get(bound.size() - 1);
				connection.onServiceDisconnected(new ComponentName(host.app, AudioService.class));
				controller.pause().stop();
				// Stopping the screen must still unbind, even though the service was already
				// reported gone.
				assertTrue(cls.getName(), shadowOf(host.app).getUnboundServiceConnections().contains(connection));
				// Over 1.5 s of looper time in 500 ms steps, the time view's visibility must not
				// change, so no blinking runs once the screen is stopped.
				int visibility = screen.findViewById(R.id.time_current).getVisibility();
				for (int tick = 0; tick < 3; tick++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
					assertEquals(cls.getName(), visibility, screen.findViewById(R.id.time_current).getVisibility());
				}

				// Counting the binds of this connection before and after the restart shows that
				// the screen binds again when it comes back.
				int binds = Collections.frequency(shadowOf(host.app).getBoundServiceConnections(), connection);
				controller.start().resume();
				host.settle();
				assertTrue(cls.getName(), Collections.frequency(shadowOf(host.app).getBoundServiceConnections(), connection) > binds);
			} finally {
				host.stop();
			}
		}
	}

	/** A track asked for in the launch intent plays once, not again when the screen is recreated. */
	@Test
	public void requestedTrackPlaysOnlyOnAFreshStart() throws Exception {
		for (Class<? extends Activity> cls : SCREENS) {
			AppHost host = new AppHost();
			// This screen is built directly with AutoPlayTrack 1 rather than through the host, so
			// finally destroys it separately.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls,
					new Intent(host.app, cls).putExtra("AutoPlayTrack", 1)).setup();
			try {
				AudioService player = host.service(AudioService.class);
				assertTrue(cls.getName(), host.runUntil(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1));
				((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView
						.performClick();
				assertTrue(cls.getName(), host.runUntil(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 0));

				// The recreated screen sees the same intent with AutoPlayTrack 1, so index 0
				// afterwards shows the request was not acted on again.
				controller.recreate();
				host.settle();
				assertEquals(cls.getName(), 0, player.getPlaylist().getCurrentIndex());
			} finally {
				controller.pause().stop().destroy();
				host.stop();
			}
		}
	}

	/** Opening a station while another one plays leaves that one playing. */
	@Test
	public void openingAScreenDoesNotInterruptAnotherStation() throws Exception {
		for (Class<? extends Activity> cls : SCREENS) {
			AppHost host = new AppHost();
			try {
				// The other station is Radio230799 when cls is Radio230798 and Radio230798
				// otherwise, so the two always differ.
				Class<? extends Activity> other = cls == Radio230798.class ? Radio230799.class : Radio230798.class;
				host.open(other);
				AudioService player = host.service(AudioService.class);
				assertTrue(cls.getName(), host.runUntil(() -> player.isPlaying()));
				Playlist playing = player.getPlaylist();

				host.open(cls);
				// The very same Playlist instance must remain, not just an equal one.
				assertSame(cls.getName(), playing, player.getPlaylist());
				assertTrue(cls.getName(), player.isPlaying());
			} finally {
				host.stop();
			}
		}
	}
}
