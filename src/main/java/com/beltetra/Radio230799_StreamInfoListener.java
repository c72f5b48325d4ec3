package com.beltetra;

/**
 * Passes fetched stream info, with the captured item, to Radio230799.
 */
final class Radio230799$15 implements StreamInfoTask.ResultListener {
    final AudioItem val$item;
    final Radio230799 this$0;
    
    Radio230799$15(final Radio230799 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -1 and -3 keep the HTML on the activity; other codes are ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }
    }
}
