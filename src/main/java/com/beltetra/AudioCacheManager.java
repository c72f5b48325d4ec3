/*
 * Contract for the audio cache: the setters update one item's state, progress and completion by
 * its URI key, and downloadFile and cancelDownload start and stop a download; a StatusListener
 * receives each state change.
 */
package com.beltetra;

/**
 * What the screens ask of the audio cache (AudioCacheService implements it).
 */
public interface AudioCacheManager {

    /**
     * Told of every state change of a cache item, keyed by the item's URI.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setStatus(String key, CacheItem.CacheState state);

    void setProgress(String key, int progress);

    void setComplete(String key, boolean complete);

    /**
     * Starts downloading the URI into the cache; false when nothing was started.
     */
    boolean downloadFile(String uri);

    void cancelDownload(String uri);
}
