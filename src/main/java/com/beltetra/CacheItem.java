/*
 * Holds one cache index record as public fields that callers read and change in place; a new item
 * has no file, is not complete, is in state NONE and has progress 0.
 */
package com.beltetra;

/**
 * One record of an audio cache index, kept by AudioCacheMap under the item's URI.
 */
public class CacheItem {

    /**
     * State of a cached track, sent by name in the cache broadcasts and stored in the index.
     */
    public enum CacheState {
        /**
         * States travel and are stored by name, so a renamed constant no longer matches names
         * written before.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    /**
     * Name of the cached file inside the cache directory; empty while the item has no file.
     */
    public String fileName = "";
    /**
     * The file is fully cached.
     */
    public boolean complete;
    public CacheState state = CacheState.NONE;
    /**
     * Saved playback progress of the track; the screens set it back to 0.
     */
    public int progress;

    /**
     * A new item with no file, not complete and in state NONE; never null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
