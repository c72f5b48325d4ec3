/*
 * Repeats a Runnable on the main thread through a Handler: start posts the tick, each tick runs
 * the task and then posts itself again, and stop removes whatever tick is pending.
 */
package com.beltetra;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens flip
 * the time display's visibility with it while playback is paused.
 */
public class BlinkTimer {

	/** Time between two ticks in milliseconds; two ticks make one blink. */
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Posting again after task.run keeps the chain going until stop removes it, and the
			// half second is counted from the end of the task.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * Starts the ticks, the first after one interval. Starting again while running starts over,
	 * so the ticks never double up.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
