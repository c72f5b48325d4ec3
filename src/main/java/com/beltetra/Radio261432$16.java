package com.beltetra;

// Referenced classes of package com.beltetra:
//            Radio261432, AudioItem, TrackInfo

final class Radio261432$16 implements InfoCallback {

    final Radio261432 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(final TrackInfo track_info) {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackTitle = val$item.title;
        if (track_info != null) {
            this$0.trackArtist = track_info.artist;
            this$0.trackAlbum = track_info.album;
            this$0.trackYear = track_info.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    Radio261432$16(Radio261432 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }
}
