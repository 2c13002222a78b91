/*
 * A mutable record whose public fields the cache and the screens write directly. The
 * package-private copy constructor gives a field-by-field snapshot, so later writes to the
 * original do not show in the copy. empty() gives a fresh record for a track that has no cache
 * entry.
 */
package com.mivorio.dev137436.app236898;

/**
 * One track in the audio cache: the path of its file, its status, whether the downloaded file is
 * kept, and the progress the screens show.
 */
public class CacheItem {

    /**
     * READY to ERROR are the download states the cache sets; PLAYING to PAUSED are the play states
     * the screens set on a cached row. NONE is an item with no state.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * True while the downloaded file is in the cache.
     */
    public boolean keep;
    /**
     * Full path of the cached file; empty until a download is started.
     */
    public String fileName = "";
    public CacheState status = CacheState.NONE;
    /**
     * Starts at 0. This class itself never sets a range or an upper bound.
     */
    public int progress;

    public CacheItem() {
    }

    /**
     * The fileName reference is shared rather than duplicated, which is enough because Java
     * Strings are immutable.
     */
    CacheItem(CacheItem other) {
        keep = other.keep;
        fileName = other.fileName;
        status = other.status;
        progress = other.progress;
    }

    /**
     * An item that is not in any cache.
     */
    public static CacheItem empty() {
        // Each call makes a new instance with status NONE, an empty fileName, keep false and
        // progress 0. A caller may therefore change it without affecting anyone else.
        return new CacheItem();
    }
}
