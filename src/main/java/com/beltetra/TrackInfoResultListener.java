package com.beltetra;

// Receives the outcome of a stream info request for an item.
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

	/**
	 * Keeps both references so an asynchronous result is applied to the item it was requested for.
	 */
	final Radio230806 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio230806 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String response, int code) {
		// Only a bad or missing status page keeps the response.
		switch (code) {
		case StreamInfoTask.ERROR_BAD_STATUS:
		case StreamInfoTask.ERROR_NO_STATUS:
			radio.lastBadHtml = response;
			break;
		default:
			break;
		}
	}
}
