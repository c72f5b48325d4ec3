package com.beltetra;

// Referenced classes of package com.beltetra:
//            Radio261432, AudioItem, StreamInfo, StreamInfoTask

final class Radio261432$15 implements StreamInfoTask.ResultListener {

    final Radio261432 this$0;
    final AudioItem val$item;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        this$0.showTrackInfo(val$item, streaminfo);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is
        // ignored.
        switch (error) {
            default:
                return;

            case -3: 
            case -1: 
                this$0.lastBadHtml = html;
                break;
        }
    }

    Radio261432$15(Radio261432 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }
}
