/*
 * Turns the result of a Radio230799 tag lookup into the screen's info fields, then opens the info
 * dialog. The title and description always come from the captured item; only artist, album and
 * year come from the tags. The running task and the pending item are both cleared, so the dialog
 * is not prepared for an old lookup.
 */
package com.beltetra;

final class Radio230799_TrackInfoListener implements InfoCallback {
	final Radio230799 activity;
    final AudioItem item;

    Radio230799_TrackInfoListener(final Radio230799 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
     * as empty strings rather than null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	this.activity.removeDialog(3);
    	this.activity.trackInfoTask = null;
    	this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
        	// Tag values are copied as given, so a null tag stays null.
        	this.activity.trackInfoArtist = trackInfo.artist;
        	this.activity.trackInfoAlbum = trackInfo.album;
        	this.activity.trackInfoYear = trackInfo.year;
        } else {
        	this.activity.trackInfoArtist = "";
        	this.activity.trackInfoAlbum = "";
        	this.activity.trackInfoYear = "";
        }
        // Tags carry no stream status, so this field is always blank.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each new content starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackItem = null;
        this.activity.showDialog(2);
    }
}
