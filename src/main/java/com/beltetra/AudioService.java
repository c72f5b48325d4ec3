package com.beltetra;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist (being written: see the player-core issue).
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	static void onPlaylistLoaded(Playlist p) {}
	static void onPlaylistExpanded(Playlist p) {}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
