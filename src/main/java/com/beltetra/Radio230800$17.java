package com.beltetra;

final class Radio230800$17
implements Runnable
{
    final private Radio230800 owner;
    final private AudioItem item;

    Radio230800$17(Radio230800 paramRadio230800, AudioItem paramAudioItem)
    {
        this.owner = paramRadio230800;
        this.item = paramAudioItem;
    }

    /**
     * Fills only title and description from the item and blanks all other info fields before
     * showing dialog 2.
     */
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Here trackInfoItem is cleared before the fields are set, unlike in the InfoCallback version.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
    }
}
