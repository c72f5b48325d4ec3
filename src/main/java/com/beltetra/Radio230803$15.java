package com.beltetra;

final class Radio230803$15 implements StreamInfoTask.ResultListener {
	private final AudioItem item;
	private final Radio230803 radio;

	Radio230803$15(Radio230803 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onError(String html, int err) {
		// Only error codes -3 and -1 are remembered
		if (err == -3 || err == -1) {
			// Any other code leaves lastBadHtml unchanged.
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}
}
