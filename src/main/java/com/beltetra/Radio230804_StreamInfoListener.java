/*
 * Receives a StreamInfoTask outcome for one item on its Radio230804. A result is passed with the
 * item to showStreamTrackInfo. An error shows nothing and may only update lastBadHtml.
 */
package com.beltetra;

final class Radio230804_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio230804 radio;
    final AudioItem item;

    Radio230804_StreamInfoListener(Radio230804 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override final public void onStreamInfo(StreamInfo streamInfo) {
        radio.showStreamTrackInfo(item, streamInfo);
    }

    /**
     * Only a missing or bad status page stores the returned html. Every other failure code is ignored.
     */
    @Override final public void onError(String html, int code) {
        // The switch has no default, so any unlisted code falls out of it without effect.
        switch (code) {
            case StreamInfoTask.ERROR_NO_STATUS:
            case StreamInfoTask.ERROR_BAD_STATUS:
                radio.lastBadHtml = html;
                break;
        }
    }
}
