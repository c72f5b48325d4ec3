/*
 * Completes a track-info lookup for one AudioItem by closing dialog 3, filling the owner's track
 * fields and opening dialog 2; artist, album and year come from the TrackInfo result when present.
 */
package com.beltetra;

final class TrackInfoListener implements InfoCallback {
    final AudioItem item;
    final Radio230802 owner;

    TrackInfoListener(Radio230802 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the three fields blanked rather than left
        // from an earlier track.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
