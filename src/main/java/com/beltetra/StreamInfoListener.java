/*
 * Receives the result of a stream-info lookup for one AudioItem for a Radio230802 screen, passing
 * a success to its showTrackInfo and keeping the returned page text on certain errors.
 */
package com.beltetra;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio230802 owner;
    final AudioItem item;

    StreamInfoListener(Radio230802 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only a bad or missing status page keeps the returned text
        switch(code) {
            case StreamInfoTask.ERROR_BAD_STATUS:
            case StreamInfoTask.ERROR_NO_STATUS:
                owner.lastBadHtml = html;
        }
    }
}
