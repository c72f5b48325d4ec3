package com.beltetra;

final class Radio230800$16
implements InfoCallback
{
    final private Radio230800 owner;
    final private AudioItem item;

    Radio230800$16(Radio230800 paramRadio230800, AudioItem paramAudioItem)
    {
        this.owner = paramRadio230800;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.infoTitle = this.item.title;
        // Without track info the fields are set to empty strings, so values from an earlier track
        // do not remain.
        if (paramTrackInfo != null)
        {
            this.owner.infoArtist = paramTrackInfo.artist;
            this.owner.infoAlbum = paramTrackInfo.album;
            this.owner.infoGenre = paramTrackInfo.genre;
        }
        else
        {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        // The comment is always cleared; the description always comes from the item.
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.owner.showTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
