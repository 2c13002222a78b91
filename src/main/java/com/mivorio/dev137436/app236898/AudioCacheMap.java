/*
 * Holds the state of one cache file as a HashMap from track URI to CacheItem, and turns it to and
 * from JSON. Every read and setter locks the map itself. setStatus and setDownloaded change the
 * item under that lock and only afterwards call statusListener or start a FileDeleteTask, so a
 * listener that calls back into the map never runs while the lock is held. Setters create an item
 * for an unknown key through itemFor, while getters leave the map as it is and return defaults.
 * read and write each close the stream they are given.
 */
package com.mivorio.dev137436.app236898;

import android.app.ActivityThread;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by track URI. The service changes it on the main
 * thread while AudioCacheSaver and AudioCacheUpdater read or change it on theirs, so every access
 * holds the map's lock. Listeners are called outside it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /**
     * A map that stands for none.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by the thread that calls setStatus;
     * setStatus reads it once into a local.
     */
    public volatile AudioCacheApi.StatusCallback statusListener;
    /**
     * Read when a deletion completes, not when it starts, so a listener replaced in between is the
     * one that hears the result.
     */
    public volatile DeleteListener deleteListener;

    /**
     * Guarded by this map's monitor and never handed out; items leave only as copies, through
     * getItem and merge.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The item for a key, added with no state when the key is new.
     */
    private CacheItem itemFor(String key) {
        // Every caller already holds this map's lock, which is why itemFor takes none of its own.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the item's file has been downloaded and is kept.
     */
    public synchronized boolean isInCache(String key) {
        // A tracked item whose keep flag is false also gives false.
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    /**
     * The empty string for an untracked key.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).fileName = path;
    }

    /**
     * NONE for an untracked key.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    /**
     * statusListener hears of the change only when the status differs from the one before.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;

        synchronized (this) {
            CacheItem item = itemFor(key);
            // Compared before the assignment, so setting DOWNLOADED twice calls the listener only
            // the first time.
            changed = item.status != status;
            item.status = status;
        }
        // A single read, so the null check and the call see the same listener even if another
        // thread clears the field in between.
        AudioCacheApi.StatusCallback listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Clearing the flag of an item whose file is still there deletes the file; deleteListener
     * hears how that went.
     */
    public void setDownloaded(final String key, boolean downloaded) {
        final String path;

        synchronized (this) {
            CacheItem item = itemFor(key);
            // A path is taken only when a kept item becomes not kept. Setting true, or setting
            // false on an item that was never kept, deletes nothing.
            path = item.keep && !downloaded ? item.fileName : null;
            item.keep = downloaded;
        }
        // Runs outside the lock. An empty or missing path, or a file that is already gone, starts
        // no task, and deleteListener is then not called.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // key and path are captured as finals, so the callback reports the file that
                    // was deleted even if the item changes afterwards.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * A copy of the item, or an empty item for an untracked key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The caller can read the copy without holding the lock, and changing it does not change
        // the map.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Takes in every item of the other map; where both track a key, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map's items are copied under its own lock, then added under this one. The two
        // locks are never held together, so two maps merging into each other cannot deadlock. No
        // listener hears of merged statuses.
        Map<String, CacheItem> otherItems = new HashMap<>();

        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /**
     * The folder the cached files go in: the app's music folder on external storage.
     */
    public String getDirectory() {
        // Made with no Context, so the one of the running application is taken from the
        // framework's ActivityThread.
        return ActivityThread.currentApplication().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the file name in the URI, e.g. ".../track.mp3" for
     * "http://host/audio/track.mp3".
     */
    public String createPath(String key) {
        // guessFileName is given only the URI text, with no content disposition or MIME type, so
        // the file name depends on the key alone.
        return new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    //region Cache file

    /**
     * Writes the items as one JSON object keyed by URI and closes the stream.
     */
    synchronized void write(OutputStream out) throws IOException, JSONException {
        // The result has the form
        // {"uri":{"path":…,"status":"DOWNLOADED","keep":true,"progress":100}}, with the status
        // stored as its enum name so that read can use valueOf.
        JSONObject json = new JSONObject();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("path", item.fileName);
            value.put("status", item.status.name());
            value.put("keep", item.keep);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            // Closed in finally, so the stream from openFileOutput is released even when the write
            // fails.
            out.close();
        }
    }

    /**
     * Reads a map written by write and closes the stream. The map has no listeners.
     */
    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        String text;
        try {
            text = HttpUtils.readText(in);
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(null);
        // A file that is not a JSON object, or an entry that lacks one of the four fields or has
        // the wrong type, throws JSONException.
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = value.getString("path");
            // A status name that is not a CacheState constant makes valueOf throw
            // IllegalArgumentException.
            item.status = CacheItem.CacheState.valueOf(value.getString("status"));
            item.keep = value.getBoolean("keep");
            item.progress = value.getInt("progress");
            // Put into items without the lock, because the new map is not yet visible to any other
            // thread.
            map.items.put(key, item);
        }
        return map;
    }

    //endregion
}
