/*
 * Drives a BlinkTimer on Robolectric's paused main looper, advancing simulated time, to prove that
 * starting it twice still leaves one chain of ticks and that stop ends them.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

	@Test
	public void startingAgainDoesNotDoubleTheTicksAndStopEndsThem() {
		// A one-element array lets the lambda count ticks, because a lambda may only capture
		// effectively final locals.
		final int[] ticks = new int[1];
		BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);

		timer.start();
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks[0]);

		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks[0]);
	}
}
