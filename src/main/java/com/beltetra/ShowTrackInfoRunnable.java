/*
 * Shows track details built only from an AudioItem's own title and description, on either of two
 * screen types; the constructor used decides which screen's fields run() fills. It closes dialog
 * 3, clears the pending lookup references, blanks the artist, album, year and shoutcast fields,
 * resets scrolling and opens dialog 2.
 */
package com.beltetra;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio230802 owner;
    ShowTrackInfoRunnable(Radio230802 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;

    }

    /**
     * Set only when made for Radio230806; run() then fills that screen's fields.
     */
    Radio230806 radio;

    ShowTrackInfoRunnable(Radio230806 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
        owner = null;
    }

    @Override
    public final void run()
    {
        // owner is null when this branch applies, so the return is needed to keep the Radio230802
        // path from running.
        if (radio != null)
        {
            radio.removeDialog(3);
            radio.currentTask = null;
            radio.pendingTrackItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.scrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
            return;
        }
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
