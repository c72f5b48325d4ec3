/*
 * When track info arrives, closes dialog 3, fills the radio's track-info fields from the item and
 * the info, then opens dialog 2 with scrolling reset to the top.
 */
package com.beltetra;

final class TrackInfoReadyCallback implements InfoCallback {

	final Radio230806 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio230806 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Display track info to user
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.trackInfoTitle = item.title;
		if (null != info) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.scrollY = 0;

		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}

}
