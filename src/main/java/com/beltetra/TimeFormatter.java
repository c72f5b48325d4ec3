/*
 * Turns a millisecond count into clock text for display, with no state of its own.
 */
package com.beltetra;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00". Parts of a
	 * second are dropped.
	 */
	public static String format(int millis) {
		// Worked example: 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, so
		// the result is "1:02:05".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
