/*
 * Holds no state and cannot be instantiated; the player type never depends on the context given.
 */
package com.beltetra;

import android.content.Context;

/**
 * Player settings of the app.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The radio app has one player, the stream player.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
