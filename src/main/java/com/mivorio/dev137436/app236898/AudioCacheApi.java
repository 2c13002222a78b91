/*
 * Declares the changes a screen may make to the audio cache. It first picks the cache file, then
 * sets each track's keep flag, status and download progress by its URI; StatusCallback reports
 * status changes.
 */
package com.mivorio.dev137436.app236898;

/**
 * What the screens may change on the audio cache. Every item is keyed by the URI of its track.
 */
public interface AudioCacheApi {

    /**
     * Selects the cache file the items are kept in (a name in the app's files directory).
     */
    void setCurrentKey(String filename);

    void setKeep(String fromUri, boolean keep);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setProgress(String fromUri, int progress);

    /**
     * Told of every change of an item's status.
     */
    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
