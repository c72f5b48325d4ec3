/*
 * A Runnable bound to one radio and one item. Running it clears infoLoader and trackInfoItem and
 * takes the title and description from the item. It also empties the shoutcast text, puts the
 * scroll at 0, marks the info as showing and opens dialog 2.
 */
package com.beltetra;

final class Radio230804_ShowTrackInfoRunnable implements Runnable {
    final Radio230804 radio;
    final AudioItem item;

    Radio230804_ShowTrackInfoRunnable(Radio230804 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the same dialog as the track info callback, but without track info, so artist, album
     * and year are always empty.
     */
    @Override public final void run() {
        radio.removeDialog(3);
        radio.infoLoader = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
