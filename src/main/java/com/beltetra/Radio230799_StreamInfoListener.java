/*
 * Lets StreamInfoTask report to a Radio230799 screen. The task's callbacks carry no item, so the
 * one captured at construction is passed along with the info. An error opens no dialog and only
 * keeps the page text.
 */
package com.beltetra;

/**
 * Passes fetched stream info, with the captured item, to Radio230799.
 */
final class Radio230799_StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Radio230799 activity;
    
    Radio230799_StreamInfoListener(final Radio230799 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only a missing or bad status page keeps the HTML on the activity; other codes are ignored.
        switch (code) {
            case StreamInfoTask.ERROR_NO_STATUS:
            case StreamInfoTask.ERROR_BAD_STATUS: {
                // Each such error overwrites the page kept by the one before.
                this.activity.lastBadHtml = lastBadHtml;
            }
        }
    }
}
