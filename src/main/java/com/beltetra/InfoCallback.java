/*
 * Declares one callback, which is called with a TrackInfo or with null.
 */
package com.beltetra;

/**
 * Receives the tags of the track whose info was asked for; {@code info} is null when there are none.
 */
public interface InfoCallback {

	void onTrackInfo(TrackInfo info);
}
