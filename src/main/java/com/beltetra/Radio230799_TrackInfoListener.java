package com.beltetra;

final class Radio230799$16 implements InfoCallback {
	final Radio230799 this$0;
    final AudioItem val$item;

    Radio230799$16(final Radio230799 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
     * as empty strings rather than null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	this.this$0.removeDialog(3);
    	this.this$0.trackInfoTask = null;
    	this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
        	this.this$0.trackInfoArtist = trackInfo.artist;
        	this.this$0.trackInfoAlbum = trackInfo.album;
        	this.this$0.trackInfoYear = trackInfo.year;
        } else {
        	this.this$0.trackInfoArtist = "";
        	this.this$0.trackInfoAlbum = "";
        	this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackItem = null;
        this.this$0.showDialog(2);
    }
}
