/*
 * Finishes a track-info lookup for one item on its Radio230804. It drops the infoLoader and
 * trackInfoItem references and fills the radio's track-info fields from the item, and from the
 * tags when they are present. It then resets the scroll to 0, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.beltetra;

final class Radio230804_TrackInfoListener implements InfoCallback {
    final Radio230804 radio;
    final AudioItem item;

    Radio230804_TrackInfoListener(Radio230804 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoLoader = null;
        radio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            // Tag fields are copied as they are, so a null field inside a non-null trackInfo stays
            // null rather than becoming empty.
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
