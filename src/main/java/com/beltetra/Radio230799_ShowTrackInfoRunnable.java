package com.beltetra;

final class Radio230799$17 implements Runnable {
	final Radio230799 this$0;
    final AudioItem val$item;

    Radio230799$17(final Radio230799 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Fills the dialog from the item alone, with empty artist, album, year and shoutcast fields,
     * then shows dialog 2.
     */
    @Override
    public final void run() {
    	this.this$0.removeDialog(3);
    	this.this$0.trackInfoTask = null;
    	this.this$0.trackItem = null;
    	this.this$0.trackInfoTitle = this.val$item.title;
    	this.this$0.trackInfoArtist = "";
    	this.this$0.trackInfoAlbum = "";
    	this.this$0.trackInfoYear = "";
    	this.this$0.trackInfoShoutcast = "";
    	this.this$0.trackInfoDescription = this.val$item.description;
    	this.this$0.trackInfoScrollY = 0;
    	this.this$0.showingTrackInfo = true;
    	this.this$0.showDialog(2);
    }
}
