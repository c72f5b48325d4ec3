package com.beltetra;

/**
 * Runnable to display the item's own title and description as track info.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Radio230806 radio;

	final AudioItem item;

	ShowTrackInfoRunnable(Radio230806 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio230806.access$5200(radio);
		Radio230806.access$5400(radio);
		// Only title and description come from the item. The other fields are blanked so details
		// from an earlier track do not appear.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio230806.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
