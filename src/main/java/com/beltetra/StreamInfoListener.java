package com.beltetra;

/**
 * Tied to one AudioItem; stream results are handed back with that item, while errors keep only
 * text.
 */
final class StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio230802 owner;
    final AudioItem item;

    StreamInfoListener(Radio230802 radio230802, AudioItem audioitem)
    {
        owner = radio230802;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text
        switch(i) {
            case -3:
            case -1:
                owner.lastBadHtml = s;
        }
    }
}
