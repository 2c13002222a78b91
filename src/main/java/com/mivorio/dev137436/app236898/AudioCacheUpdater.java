/*
 * Marks a track as downloaded in a cache file other than the current one, on the IntentService
 * worker thread. The map to change is found in a fixed order: the registered map first, then the
 * file, then a fresh map. The path, keep flag and status are set, and the whole map is written
 * back to the file. Going to the foreground in onCreate lets the service be started with
 * startForegroundService. The reply copies every extra of the request, so the receiver knows which
 * track and file it concerns.
 */
package com.mivorio.dev137436.app236898;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one. The map registered under that name is changed when
 * there is one (so a later save of it keeps the change), else the file's map, or a new one when
 * there is no file yet; the map is then written to the file. Broadcasts SAVED or ERROR with every
 * extra of the request, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID, android.R.drawable.stat_sys_download_done);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request with any other action is dropped, and no broadcast is sent for it.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;

        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(openFileInput(fileName));
                } catch (FileNotFoundException e) {
                    // With no file yet, an empty map is started and the write below creates the
                    // file. A file that exists but does not parse ends in ERROR instead.
                    map = new AudioCacheMap(null);
                }
            }
            // setDownloaded(true) never deletes a file, so the earlier path is simply replaced. A
            // map read from the file has no listeners, so setStatus notifies nobody.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(openFileOutput(fileName, Context.MODE_PRIVATE));
            action = ACTION_SAVED;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The whole request bundle is copied, including AUDIO_CACHE_FILENAME, so receivers read
        // the same keys they sent.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private static final int NOTIFICATION_ID = 0x0ca5e002;

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app236898.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev137436.app236898.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev137436.app236898.extra.PATH";

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app236898.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String ACTION_SAVED = "com.mivorio.dev137436.app236898.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app236898.AudioCacheUpdater.broadcast.ERROR";
}
