/*
 * Answers the cache settings with fixed values: both checks always return true, and the private
 * constructor means the class is never instantiated.
 */
package com.beltetra;

/**
 * Offline cache settings of the app.
 */
public final class CachePreferences {

	private CachePreferences() {
	}

	/**
	 * Tracks are downloaded into the offline cache and their files kept there.
	 */
	public static boolean isCacheEnabled() {
		return true;
	}

	/**
	 * A track left QUEUED (its download asked for but not finished) is downloaded again when its
	 * screen syncs with the cache.
	 */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
