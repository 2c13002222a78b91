/*
 * Keeps, for the selected cache file name, an in-memory map of audio URIs to cached-file state,
 * and hands the real work to other services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read maps, and AudioCacheUpdater updates a map that is not the
 * selected one. Their results come back as local broadcasts to four inner receivers. The receivers
 * update the shared fields (cache, currentFileName, savingFileName, loadingFileName,
 * pendingDownloads, activeDownloads) and send AudioCache.* broadcasts in turn. A static registry
 * maps file names to maps, so a map can be found by name. Receivers are registered in onCreate and
 * unregistered in onDestroy before the final save.
 */
package com.mivorio.dev137436.app236898;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry shared by every instance and reachable through getCache. registerCache
     * creates it on the first use, so it stays null until a map is registered; getCache handles
     * that case.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each receiver field is null while unregistered; onCreate registers only null ones, and
     * onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Every broadcast this class sends goes through this LocalBroadcastManager, so it stays inside
     * the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so each progress update changes the same notification instead of
     * making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock milliseconds. It is set from saveStartTime only when a save is confirmed, and
     * hasChanged compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Taken when a saver starts, so changes made while the save runs still count as unsaved once
     * it succeeds.
     */
    private long saveStartTime;
    /**
     * Raised by every status change and by each completed load or merge; any value above
     * lastSaveTime makes hasChanged true.
     */
    private long lastChangeTime;
    /**
     * Name of the selected cache, or "" when none is selected. Download intents carry it so that
     * results can be matched back to this cache after a switch.
     */
    private String currentFileName = "";
    /**
     * Name whose load is running, or "" when idle. loadCache skips a repeat request for this name,
     * and the loader receiver drops results for other names.
     */
    private String loadingFileName;
    /**
     * Name whose save is running, or "" when idle. startSaver skips a second save of the same
     * name, and the saver receiver ignores results for other names.
     */
    private String savingFileName;
    /**
     * A name to load once the running save ends. The saver receiver reads it on SAVED, CANCELLED
     * or ERROR, and loadCache clears it when it starts that name.
     */
    private String queuedFileName = "";
    /**
     * Extra callback for status changes, called after the STATUS_CHANGE broadcast and only when
     * non-null.
     */
    private AudioCacheApi.StatusCallback listener;
    /**
     * Count of downloads that hold the foreground notification. Every decrement is clamped at
     * zero, and reaching zero saves the map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are counted or reported as running. Each removal sets the set to null
     * once it is empty, so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map that becomes current, so a deletion made by the map turns into a DELETED
     * or an ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in source order, so deleteListener is already set here.
     * statusListener is declared below it, so it is attached in onCreate instead.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map. It turns each item status change into a STATUS_CHANGE broadcast
     * that carries the state's enum name and the URI.
     */
    private AudioCacheApi.StatusCallback statusListener = new AudioCacheApi.StatusCallback() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            // Any status change marks the map as unsaved, so saveIfChanged and an ONLY_IF_CHANGED
            // save will write it.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev137436.app236898.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev137436.app236898.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Empty or null names are ignored. A null map removes the entry, so registerCache(name, null)
     * unregisters that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when nothing has been registered yet, or when the name
     * has no map.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Each bind gets a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager must be set before any receiver is registered with it. The receivers are
     * created only when null, so a field that is already set is not registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one buildNotification passes to the builder.
        // Low importance with no lights, vibration, badge or lock-screen display keeps the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                   NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the placeholder AudioCacheMap.EMPTY with a real map, then attaches
        // statusListener, which could not be set in the field initializer.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Each filter lists exactly the actions the matching onReceive handles, plus the default
        // category that the senders are matched against.
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter;
            receiverFilter = new IntentFilter("com.mivorio.dev137436.app236898.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter receiverFilter;
            receiverFilter = new IntentFilter("com.mivorio.dev137436.app236898.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // Starts with no save in flight, so the first startSaver call is not skipped.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter receiverFilter;
            receiverFilter = new IntentFilter("com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                // Starts with no load in flight, so the first loadCache call is not skipped.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter receiverFilter;
            receiverFilter = new IntentFilter("com.mivorio.dev137436.app236898.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev137436.app236898.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no result can reach a map that is being torn down.
     * Because savingFileName is cleared here, the saveIfChanged call below cannot be skipped as a
     * duplicate of an earlier save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of the current map under currentFileName if anything changed since the
        // last confirmed save. The saver runs as its own service, after this one is gone.
        saveIfChanged();
        // Detaching both listeners stops the map from calling back into this destroyed service.
        // After cache is set to null, the public getters return their fallback values.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action, fileName;

        // Dispatches on the action. SET_ITEM and START do nothing beyond making sure the service
        // is running.
        action = intent.getAction();

        if (action.equals("com.mivorio.dev137436.app236898.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev137436.app236898.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD passes the URI, the overwrite and autoplay flags, and an optional
            // PendingIntent that is fired once the file has arrived.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app236898.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY_INTENT");
            startDownload(intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FROM_URI"),
                    overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev137436.app236898.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE with no FILENAME falls back to the current name. With ONLY_IF_CHANGED
            // true, a change at 1000 and a confirmed save started at 1000 mean no save is started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app236898.extra.ONLY_IF_CHANGED", false);
            fileName = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev137436.app236898.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE uses the same fallback to the current name; loadCache then ignores the
            // request if that name is already loading.
            fileName = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev137436.app236898.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FROM_URI"));
        } else if (action.equals("com.mivorio.dev137436.app236898.AudioCache.action.START")) {
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // without a new intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the current map under the current name; a save of that name already running makes
     * startSaver skip it.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * fileName must be non-null because it is dereferenced at once. Names flagged in preferences
     * as not found, and the current name, are never requested.
     */
    public final void mergeCache(String fileName) {
        SharedPreferences prefs;
        boolean notFound;

        if (fileName.length() > 0) {
            notFound = false;
            if (fileName.length() > 0) {
                prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // skip files already marked as 'not found'
            if (!notFound && !fileName.equals(currentFileName)) {
                // The loader's reply comes back with MERGE_AND_DELETE set, and
                // AudioCacheLoaderReceiver then merges the current map into the loaded one and
                // deletes the source file.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app236898.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev137436.app236898.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Does nothing when the name is empty, the map is null, or that name is already saving. The
     * map is registered under the name before the saver starts, so getCache can find it by that
     * name.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        Intent intent;

        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, cache);
                    intent.putExtra("com.mivorio.dev137436.app236898.extra.FILENAME", fileName);
                    // savingFileName and saveStartTime must be set before the start call, because
                    // the SAVED result is matched against them.
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat calls startForegroundService on API 26 and later, and
                    // startService on older versions.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * If no map is registered for the name, a new empty map becomes current, is registered, and a
     * load is requested; the merge flag is not used in that branch. Otherwise the registered map
     * gets this service's listeners, optionally takes in the entries of the old current map, and
     * becomes current. currentFileName is set in both branches.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap map;

        map = getCache(fileName);
        if (map == null) {
            map = cache = new AudioCacheMap(deleteListener);
            map.statusListener = statusListener;
            registerCache(fileName, map);
            loadCache(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The check for identity avoids merging a map into itself when the registered map is
            // already the current one.
            if (merge && cache != null) {
                if (map != cache) {
                    map.merge(cache);
                }
            }
            cache = map;
        }
        currentFileName = fileName;
    }

    /**
     * Persists "notfound_<name>" = true in the "AudioCacheService" preferences, which mergeCache
     * checks. apply writes the value to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (fileName != null && fileName.length() > 0) {
            prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both values are wall-clock milliseconds, and equal times count as unchanged. For example, a
     * change at 1000 and a save started at 1200 and confirmed give false; a later change at 1300
     * gives true.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The ArraySet is created when first needed and ignores duplicates, so adding the same URI
     * again has no effect.
     */
    private void addPending(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Null-safe for both the set and the name, so it can be called before any download has
     * started.
     */
    final boolean isPending(String fileName) {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * The channel id matches the one created in onCreate. Settings made on the shared builder
     * carry over between calls: startDownload resets only the content text, so the progress bar
     * from the last PROGRESS update stays until it is replaced.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //region Caching

    public final boolean download(String fromUri) {
        // Convenience form: no overwrite, no autoplay and no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * A URI already pending returns true without being counted again. Every started download
     * counts one active download and enters the foreground. Returns true for a started download or
     * an existing cached file, and false when the network is unavailable or the input is empty.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        Intent intent;
        Notification notification;
        boolean active;

        // Returning early keeps a URI from being counted in activeDownloads twice while its
        // download is running.
        if (isPending(fromUri)) {
            return true;
        }

        notification = buildNotification()
                .setContentText("")
                .build();

        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // A cached entry counts only when its file still exists on disk. An entry without a file
        // falls through and is downloaded again.
        if (!overwrite && cache.isInCache(fromUri)) {
            String path = cache.getPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                // The file is reported as READY and announced with ALREADY_IN_CACHE; the service
                // neither enters the foreground nor changes the count.
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app236898.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (NetworkState.isAvailable()) {
            // The count is raised and the foreground started before the downloader is launched, so
            // the notification is showing while the download runs.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // The directory is created, and the new path stored in the map, before the intent
            // reads that path back with getPath.
            new File(cache.getDirectory()).mkdirs();
            String path = cache.createPath(fromUri);
            cache.setPath(fromUri, path);
            intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev137436.app236898.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.mivorio.dev137436.app236898.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY", autoplay);
            // Records which cache requested the download, so the result can be told apart from
            // other caches after the user switches.
            intent.putExtra("com.mivorio.dev137436.app236898.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev137436.app236898.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The overwrite argument affects only the cache check above; the downloader is always
            // told false.
            intent.putExtra("com.mivorio.dev137436.app236898.extra.OVERWRITE", false);
            // The downloader receives text/html as its only MIME type to refuse.
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev137436.app236898.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);
            active = true;
        } else
            active = false;

        if (active) {
            // Marked pending only when a download actually started, so the pending set matches the
            // count raised above.
            addPending(fromUri);
        }

        return active;
    }

    /**
     * Acts only for QUEUED or DOWNLOADING items. The count and the pending slot are released when
     * the downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String fromUri) {

        Intent intent;
        CacheItem.CacheState status;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                intent = new Intent("com.mivorio.dev137436.app236898.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app236898.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app236898.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, the network is unavailable, or the URI
     * is not cached. It returns true as soon as a delete is started, before the result is known;
     * if no path is stored, it returns true without changing anything.
     */
    public final boolean deleteCache(final String fromUri) {
        File file;
        String path;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isAvailable() && cache.isInCache(fromUri)) {
                path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    file = new File(path);
                    if (file.exists()) {
                        // The file is deleted in the background. On success the entry is marked
                        // not downloaded and READY and DELETED is broadcast; on failure an ERROR
                        // with a message is sent.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    }
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String fromUri) {
        if (cache != null) {
            return cache.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isInCache(String fromUri) {
        if (cache != null) {
            return cache.isInCache(fromUri);
        } else {
            return false;
        }
    }

    /**
     * With no map, "" is returned instead of null.
     */
    public final String getCachePath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        } else {
            return "";
        }
    }

    //endregion

    //region Broadcasting

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236898.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236898.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236898.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellation; FILENAME holds the affected cache file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236898.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure: ERROR with FILE set to "" and no ERROR_MESSAGE, unlike
     * broadcastErrorMessage.
     */
    final void broadcastFailure() {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236898.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236898.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app236898.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    //region AudioCacheApi implementation


    @Override
    public final void setCurrentKey(String filename) {
        // filename must be non-null. The same name does nothing. With no current name, the new map
        // takes in the entries gathered so far. Otherwise the old map is registered and saved
        // under its old name before switching without a merge: with current "a", a call with "b"
        // saves "a" and selects "b". With no map, it selects directly.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            selectCache(filename, false);
        }
    }

    @Override
    public final void setKeep(String filename, boolean keep) {
        if (cache != null) {
            // The keep flag is stored as the entry's downloaded flag.
            cache.setDownloaded(filename, keep);
        }
    }

    /**
     * Always saves the current map, so an explicit SAVE_CACHE name writes the current map under
     * that name, which may differ from currentFileName.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Skips empty names and the name already loading. loadingFileName is set before the start so
     * that the loader's result can be matched; the LOADED handler acts only if the name is still
     * current.
     */
    final void loadCache(String filename) {
        Intent intent;

        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app236898.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // A direct load of the queued name satisfies that queued request, so it is removed
            // from the queue.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    @Override
    public final void setStatus(String filename, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    @Override
    public final void setProgress(String filename, int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    //endregion

    //region BroadcastReceivers

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action, filename;

            // Only results for the name being saved are handled. Each result clears
            // savingFileName, so a later save of the same name is not skipped, and then starts any
            // queued load.
            action = intent.getAction();
            if ("com.mivorio.dev137436.app236898.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FILENAME");
                // Results for any name other than the one being saved are stale and ignored. Only
                // SAVED advances lastSaveTime, to the time the save started, so changes made while
                // it ran still count. After CANCELLED or ERROR, hasChanged stays true.
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app236898.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // A load that was queued behind this save starts now that the save is
                        // done.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236898.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                // changed.
                filename = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236898.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save is reported as a generic failure, and the map stays marked as
                // changed.
                filename = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastFailure();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action, filename;

            action = intent.getAction();
            // There are two kinds of LOADED result. MERGE_AND_DELETE results come from mergeCache;
            // the others come from loadCache for the current name.
            if ("com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app236898.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                // The loaded map is found through the registry. If nothing is
                                // registered under that name, the result is dropped.
                                AudioCacheMap loadedCache = getCache(filename);
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes current and is registered under the
                                    // current name, so the current name now points to the merged
                                    // map.
                                    if (loadedCache != cache) {
                                        if (cache != null) {
                                            loadedCache.merge(cache);
                                        }
                                    }
                                    cache = loadedCache;
                                    registerCache(currentFileName, cache);

                                    File file;
                                    String filepath;
                                    // The source file is removed from app-private storage; a
                                    // failed delete is ignored.
                                    file = getFileStreamPath(filename);
                                    filepath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                                // nothing much we can do
                                            }
                                        }).execute(filepath);
                                    }

                                    // Flagging the name and removing its registry entry keep
                                    // mergeCache from requesting the same file again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                    // Marks the merged map as unsaved, so the next saveIfChanged
                                    // writes it under the current name.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // If the loader registered a map, it takes in the current map's entries.
                        // If not, selectCache installs a new empty map, and its loadCache call is
                        // skipped because loadingFileName still holds this name until it is
                        // cleared below.
                        selectCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the cancellation of the load in flight is reported; results for older names
                // are dropped.
                filename = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FILENAME");
                // A missing merge source is flagged so mergeCache never asks for it again; a
                // missing direct load is reported as a failure.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app236898.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastFailure();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236898.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FILENAME");
                // Merge errors are not reported and not flagged, so a later mergeCache call
                // retries that file.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app236898.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastFailure();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action, fromUri, toPath, fileName, basename;
            long progress, filesize;
            boolean isCurrentFile, autoplay, decrementDownloadsCount;
            Notification notification;
            PendingIntent autoplayIntent;
            Intent broadcastIntent;

            action = intent.getAction();

            // isCurrentFile compares the cache name that was sent with the download against the
            // current name. A result for another cache still updates the current map when that map
            // tracks the URI.
            fileName = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.AUDIO_CACHE_FILENAME");
            isCurrentFile = (fileName != null && fileName.equals(currentFileName));

            // DOWNLOADING also marks the URI pending when the service did not start it, but
            // activeDownloads is not raised; later decrements are clamped at zero.
            if ("com.mivorio.dev137436.app236898.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        toPath = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app236898.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app236898.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // A tracked result marks the entry downloaded, fires any autoplay intent, and releases
            // the pending slot. An untracked one skips all of this and only goes to the updater
            // below.
            if ("com.mivorio.dev137436.app236898.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        toPath = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.TO_PATH");
                        // mark as downloaded
                        cache.setDownloaded(fromUri, true);
                        // set downloaded state
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY", false);
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled by its creator throws
                                    // CanceledException; it is ignored and playback is simply not
                                    // started.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Checked before the URI is removed from the pending set, because
                        // isPending returns false afterwards.
                        decrementDownloadsCount = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementDownloadsCount) {
                            activeDownloads--;
                            // With two downloads counted, the first to finish leaves 1 and the
                            // notification stays. The second reaches 0, saves the map if it
                            // changed, and leaves the foreground, removing the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache is passed to AudioCacheUpdater with all original
                    // extras plus the cache name, KEY and PATH. Its reply arrives in
                    // AudioCacheUpdaterReceiver; if the slot was already released above, the URI
                    // is no longer pending, so it is not counted twice.
                    if (!isCurrentFile) {
                        // file wasn't part of current cache, update the right one
                        toPath = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent;

                            updaterIntent = new Intent("com.mivorio.dev137436.app236898.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev137436.app236898.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mivorio.dev137436.app236898.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev137436.app236898.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Shows the file's base name and its byte progress. For "a/b/c.mp3" the last '/' is at
            // index 3, giving "c.mp3"; '\\' is tried only when there is no '/'.
            if ("com.mivorio.dev137436.app236898.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        progress = intent.getLongExtra("com.mivorio.dev137436.app236898.extra.PROGRESS_BYTES", 0);
                        filesize = intent.getLongExtra("com.mivorio.dev137436.app236898.extra.TOTAL_BYTES", 0);
                        basename = "";
                        toPath = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.TO_PATH");
                        if (toPath != null) {
                            int ix;

                            basename = toPath;
                            ix = basename.lastIndexOf('/');
                            if (ix < 0) {
                                ix = basename.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                basename = basename.substring(ix + 1);
                            }
                        }
                        notification = buildNotification()
                                .setContentText(basename)
                                .setProgress((int)filesize, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification
                        // itself is updated.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev137436.app236898.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel for a counted download releases its pending slot and active count the
                // same way a completion does, also when its cache is no longer the current one.
                fromUri = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        // Only entries the current map knows about are marked CANCELLED; the
                        // pending slot and count are handled separately below.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A tracked entry is marked ERROR, and its message is sent with the URI, or a generic
            // failure if no message came; the slot is then released like a cancel.
            if ("com.mivorio.dev137436.app236898.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app236898.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app236898.extra.ERROR_MESSAGE", error);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app236898.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastFailure();
                        }
                    }
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;
            boolean decrementActiveDownloads;
            String fromUri, toPath;
            PendingIntent autoplayIntent;

            action = intent.getAction();

            // The update of another cache's file is finished. The copied download extras carry
            // AUTOPLAY and AUTOPLAY_INTENT, so playback can start from here.
            if ("com.mivorio.dev137436.app236898.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY", false)) {
                        autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app236898.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before removal, because isPending is false once the URI leaves the set.
                    decrementActiveDownloads = isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is broadcast for every confirmed update, whether or not the URI
                    // was still pending.
                    broadcastDownloaded(fromUri, toPath);
                    if (decrementActiveDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app236898.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update releases the slot only when the URI is still pending; no
                // broadcast is sent.
                fromUri = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    decrementActiveDownloads = isPending(fromUri);
                    if (decrementActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app236898.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancel: only a pending URI releases its slot,
                // and nothing is broadcast.
                fromUri = intent.getStringExtra("com.mivorio.dev137436.app236898.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    decrementActiveDownloads = isPending(fromUri);
                    if (decrementActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //endregion
}
