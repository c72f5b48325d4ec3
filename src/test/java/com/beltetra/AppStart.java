/*
 * Looks up the station class by name, opens it through AppHost, and waits up to 10 s for the
 * player to start. It then prints the screen's rows, the now-playing text and the player state,
 * and draws the decor view into a bitmap. host.stop runs in the finally block, so the server's
 * port is freed even when a step fails.
 */
package com.beltetra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric as its host (see README): opens a station screen through its
 * launcher intent (-Dstation=Radio230799; the first station by default), lets it load and
 * auto-play, prints what the screen shows and saves a PNG of its window to target/<station>.png.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Default station when no -Dstation is given; the name must be a class in com.beltetra.
		String station = System.getProperty("station", "Radio230798");
		AppHost host = new AppHost();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("com.beltetra." + station);
			Activity screen = host.open(cls).get();
			AudioService player = host.service(AudioService.class);
			// The result is not checked, so the output is printed even if playback never started
			// within 10 s.
			host.runUntil(() -> player.isPlaying());

			System.out.println("Screen:      " + screen.getTitle());
			RecyclerView list = screen.findViewById(R.id.recycler);
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			// A null adapter prints no rows.
			for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
				AudioItem item = adapter.getItem(i);
				System.out.println("Row " + (i + 1) + ":       " + item.title + " — " + item.description);
			}
			System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
			System.out.println("Player:      " + player.getState());

			View window = screen.getWindow().getDecorView();
			// The bitmap takes the laid-out window size; a width or height of 0 would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			String file = "target/" + station + ".png";
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Window:      " + file);
		} finally {
			host.stop();
		}
	}
}
