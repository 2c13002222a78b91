/*
 * Saves one registered cache map to its file on the IntentService worker thread. write serialises
 * the live map under the map's own lock while the main thread may still be changing it, so the
 * file holds the items as they were at that moment. The service goes to the foreground in
 * onCreate, before any request is handled, and the result returns as a local broadcast that
 * carries FILENAME.
 */
package com.mivorio.dev137436.app236898;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * directory, and broadcasts SAVED, CANCELLED (no map is registered under the name, so there is
 * nothing to save) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, and IntentService handles the queued requests
        // one at a time on that instance, so one notification covers them all.
        startInForeground(this, NOTIFICATION_ID, android.R.drawable.ic_menu_save);
    }

    /**
     * A service started with startForegroundService must go to the foreground at once. The
     * channel is the one AudioCacheService creates.
     */
    static void startInForeground(Service service, int notificationId, int icon) {
        // Shared with AudioCacheUpdater. Each service passes its own notification id and icon, so
        // the two notifications stay separate.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(icon)
                .setShowWhen(false)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String action;

        if (map == null) {
            action = ACTION_CANCELLED;
        } else {
            try {
                // MODE_PRIVATE replaces the file's contents, and write closes the stream whether
                // or not it succeeds.
                map.write(openFileOutput(fileName, Context.MODE_PRIVATE));
                action = ACTION_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = ACTION_ERROR;
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Differs from AudioCacheUpdater's id, so both services can be in the foreground at the same
     * time without replacing each other's notification.
     */
    private static final int NOTIFICATION_ID = 0x0ca5e001;

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app236898.extra.FILENAME";

    private static final String ACTION_SAVED = "com.mivorio.dev137436.app236898.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.mivorio.dev137436.app236898.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app236898.AudioCacheSaver.broadcast.ERROR";
}
