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
        // Here access$5400 runs before the fields are set, unlike in the InfoCallback version.
        Radio230800.access$5200(this.owner);
        Radio230800.access$5400(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Radio230800.access$5000(this.owner);
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
    }
}
