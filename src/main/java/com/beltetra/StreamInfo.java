/*
 * Immutable holder for the seven figures of one Shoutcast status line, filled in by StreamInfoTask
 * once it has parsed the page. A single shared all-zero instance stands for "no status", so
 * callers test for it by identity and never by its field values.
 */
package com.beltetra;

/**
 * Status of a live stream as its Shoutcast server reports it on the stream's /7.html page.
 */
public class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while the stream is online. */
	public final int status;
	public final int currentListeners;
	/** Distinct listeners the server has seen. */
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** Kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/**
	 * Arguments follow the order of the status line (current, status, peak, max, unique, bitrate,
	 * title), which is not the order the fields are declared in. Swapping two of them would
	 * silently put figures under the wrong names.
	 */
	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one "no stream info" instance; callers compare with it by identity.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * Title of the song now on air ("" when the server names none).
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
