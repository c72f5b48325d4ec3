/*
 * Routes the outcome of a StreamInfoTask for one item. A result goes with the item to the radio's
 * showTrackInfo. An error shows nothing and may only store the returned HTML in lastBadHtml.
 */
package com.beltetra;

final class Radio230803_StreamInfoListener implements StreamInfoTask.ResultListener {
	private final AudioItem item;
	private final Radio230803 radio;

	Radio230803_StreamInfoListener(Radio230803 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onError(String html, int err) {
		// Only a bad or missing status page is remembered
		if (err == StreamInfoTask.ERROR_BAD_STATUS || err == StreamInfoTask.ERROR_NO_STATUS) {
			// Any other code leaves lastBadHtml unchanged.
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}
}
