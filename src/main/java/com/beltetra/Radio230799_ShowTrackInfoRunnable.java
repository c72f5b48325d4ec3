/*
 * Shows a Radio230799 item's track info when no tags could be read. It clears the running task and
 * the pending item, writes only the item's title and description into the screen's info fields,
 * then reopens the info dialog.
 */
package com.beltetra;

final class Radio230799_ShowTrackInfoRunnable implements Runnable {
	final Radio230799 activity;
    final AudioItem item;

    Radio230799_ShowTrackInfoRunnable(final Radio230799 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the dialog from the item alone, with empty artist, album, year and shoutcast fields,
     * then shows dialog 2.
     */
    @Override
    public final void run() {
    	this.activity.removeDialog(3);
    	this.activity.trackInfoTask = null;
    	this.activity.trackItem = null;
    	this.activity.trackInfoTitle = this.item.title;
    	// Empty strings rather than null, so values from an earlier track never remain.
    	this.activity.trackInfoArtist = "";
    	this.activity.trackInfoAlbum = "";
    	this.activity.trackInfoYear = "";
    	this.activity.trackInfoShoutcast = "";
    	this.activity.trackInfoDescription = this.item.description;
    	// New content always opens at the top.
    	this.activity.trackInfoScrollY = 0;
    	this.activity.showingTrackInfo = true;
    	this.activity.showDialog(2);
    }
}
