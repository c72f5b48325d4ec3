/*
 * A Runnable for one radio and one item. When run, it drops the pending metadata task and track
 * and fills the track-info fields from the item's title and description. Every other field is left
 * empty, and it opens dialog 2.
 */
package com.beltetra;

final class Radio230803_ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Radio230803 radio;

	Radio230803_ShowTrackInfoRunnable(Radio230803 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with the same fields as the null-trackInfo path of Radio230803_TrackInfoListener.
		radio.removeDialog(3);
		radio.pendingMetadataTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
