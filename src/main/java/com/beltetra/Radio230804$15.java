package com.beltetra;

final class Radio230804$15 implements StreamInfoTask.ResultListener {
    final Radio230804 radio;
    final AudioItem item;

    Radio230804$15(Radio230804 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override final public void onStreamInfo(StreamInfo streamInfo) {
        radio.showStreamTrackInfo(item, streamInfo);
    }

    /**
     * Only codes -1 and -3 store the returned html. Every other failure code is ignored.
     */
    @Override final public void onError(String html, int code) {
        switch (code) {
            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;
        }
    }
}
