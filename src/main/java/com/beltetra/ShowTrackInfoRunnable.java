package com.beltetra;

/**
 * Opens the track dialog from the item alone, blanking every fetched field so no earlier track's
 * details remain.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio230802 owner;
    ShowTrackInfoRunnable(Radio230802 radio230802, AudioItem audioitem)
    {
        owner = radio230802;
        item = audioitem;

    }

    @Override
    public final void run()
    {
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
