/*
 * Takes the outcome of a track-info lookup for one item on its Radio230803. It clears
 * pendingMetadataTask and pendingTrackItem and loads the title and description from the item.
 * Artist, album and year come from the result. It then blanks the shoutcast text, resets the
 * scroll to 0 and opens dialog 2.
 */
package com.beltetra;

final class Radio230803_TrackInfoListener implements InfoCallback {
	private final AudioItem item;
	private final Radio230803 radio;

	Radio230803_TrackInfoListener(Radio230803 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingMetadataTask = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with title and description and empty artist,
		// album and year.
		if (trackInfo != null) {
			// Copied as given, so nulls inside a non-null trackInfo pass through unchanged.
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		// Dialog 3 is removed and every field set before dialog 2 is shown.
		radio.showDialog(2);
	}
}
