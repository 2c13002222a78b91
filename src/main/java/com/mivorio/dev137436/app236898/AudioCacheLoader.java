/*
 * Loads one audio cache file on the IntentService worker thread and hands the parsed map to
 * AudioCacheService. The outcome returns as a local broadcast. The MERGE_AND_DELETE flag is not
 * acted on here; it is only passed back, so the receiver decides what to do with the loaded map.
 */
package com.mivorio.dev137436.app236898;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory, registers the map it holds with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;

        try {
            // registerCache runs only after read has parsed the whole file, so a missing or
            // unparsable file registers nothing under the name.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(openFileInput(fileName)));
            action = ACTION_LOADED;
        } catch (FileNotFoundException e) {
            // A missing file is its own outcome rather than an error, and nothing is logged for
            // it.
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // A request that carried no flag is answered with false.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app236898.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app236898.extra.MERGE_AND_DELETE";

    private static final String ACTION_LOADED = "com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.ERROR";
}
