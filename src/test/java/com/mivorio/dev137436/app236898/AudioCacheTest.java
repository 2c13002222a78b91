/*
 * Tests AudioCacheService through the intents the screens send, with a local station on a port the
 * system picks. setUp registers a recorder for the cache's local broadcasts, creates the service
 * and names the cache file, then waits out that file's load so each test begins with an empty
 * record. Tests start downloads by startService or direct calls, wait on recorded broadcasts or
 * cache state through the host's until, then check the file on disk and the cache item's state.
 * tearDown destroys the service and drops the file's registered cache, so no map carries over to
 * the next test.
 */
package com.mivorio.dev137436.app236898;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService driven by its intents as the screens send them, downloading from the station
 * stand-in through FileDownloader and keeping its map in the cache file the screens name.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the cache's actions, broadcasts and extras.
     */
    private static final String P = "com.mivorio.dev137436.app236898.";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Built before setUp runs, and its constructor resets the broadcast manager that the recorder
     * then registers with.
     */
    private final AndroidHost host = new AndroidHost();
    /**
     * Port 0 lets the system choose a free port; url() reads back the one chosen.
     */
    private final StationServer station = new StationServer(0);
    /**
     * Kept in arrival order; received() returns the last match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        station.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
        // The screens name the cache file once they are bound; its load answers LOADED, or ERROR
        // while there is no file yet.
        cache = (AudioCacheService) host.service(new Intent(host.app, AudioCacheService.class));
        cache.setCurrentKey(CACHE_FILE);
        // Waits for the load's answer, LOADED or ERROR, then clears it so tests see only
        // broadcasts of their own.
        assertTrue(host.until(() -> !broadcasts.isEmpty(), 10000));
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        // Called directly because the host destroys only services that stopped themselves.
        cache.onDestroy();
        // Drops the map registered under this key, so the next test's service has to read the file
        // again.
        AudioCacheService.registerCache(CACHE_FILE, null);
        station.stop();
        host.stop();
    }

    @Test
    public void downloadSavesLoadsAnswersAlreadyInCacheAndDeletes() throws Exception {
        String uri = url("/track.mp3");
        // Where the download is expected to land: the external music directory, named after the
        // URL's last path segment.
        File file = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "track.mp3");
        // A broadcast PendingIntent, checked further on to show the service fired it once the
        // download finished.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 1, new Intent(P + "test.AUTOPLAY"), 0);
        host.app.startService(command("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        // Waits for SAVED, after which the DOWNLOADED broadcast is expected to be recorded
        // already.
        assertTrue(host.until(() -> received("SAVED") != null, 10000));

        Intent downloaded = received("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The file must be as long as the station's Content-Length for the same URL.
        assertEquals(new URL(uri).openConnection().getContentLengthLong(), file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).status);
        // The shadow application records every broadcast sent, including the one fired through the
        // PendingIntent.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> (P + "test.AUTOPLAY").equals(i.getAction())));

        // The service ends with its process (no map left in memory); a fresh one reads the file.
        cache.stopSelf();
        // settle lets the host destroy the stopped service, since stopSelf() leaves id 0.
        host.settle();
        AudioCacheService.registerCache(CACHE_FILE, null);
        cache = (AudioCacheService) host.service(new Intent(host.app, AudioCacheService.class));
        cache.setCurrentKey(CACHE_FILE);
        // The load of the cache file runs asynchronously, so the check waits for it.
        assertTrue(host.until(() -> cache.isInCache(uri), 10000));
        assertEquals(file.getAbsolutePath(), cache.getCachePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).status);

        host.app.startService(command("DOWNLOAD", uri));
        assertTrue(host.until(() -> received("ALREADY_IN_CACHE") != null, 10000));
        // No foreground notification shows that the second request started no new download.
        assertNull(shadowOf(cache).getLastForegroundNotification());

        host.app.startService(command("DELETE", uri));
        assertTrue(host.until(() -> received("DELETED") != null, 10000));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void missingFileAndHtmlAnswerEndInError() throws Exception {
        // Two URLs whose downloads must both end in ERROR, each checked the same way.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            String uri = url(path);
            // Cleared per pass, so received finds this URL's ERROR and not the last one's.
            broadcasts.clear();
            host.app.startService(command("DOWNLOAD", uri));
            assertTrue(path, host.until(() -> received("ERROR") != null, 10000));

            Intent error = received("ERROR");
            assertEquals(path, uri, error.getStringExtra(P + "extra.FILE"));
            assertFalse(path, error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
            assertEquals(path, CacheItem.CacheState.ERROR, cache.getCacheItem(uri).status);
            // The partly written file is not left at the cache path.
            assertFalse(path, new File(cache.getCachePath(uri)).exists());
            assertEquals(path, null, received("DOWNLOADED"));
        }

        // A download that fails once the screens have named another cache file ends its
        // notification all the same.
        cache.download(url("/gone.mp3"));
        // Changing the key while the download runs is what this part checks.
        cache.setCurrentKey("other_cache.dat");
        assertTrue(host.until(() -> shadowOf(cache).getLastForegroundNotification() == null, 10000));
        // Drops the second key's registered cache, which tearDown would not clear.
        AudioCacheService.registerCache("other_cache.dat", null);
    }

    @Test
    public void cancelDuringDownloadEndsCancelledAndTheQueuedDownloadRuns() throws Exception {
        // A download of this path is still running after it has written bytes, which gives cancel
        // something to stop.
        String uri = url("/stream");
        String next = url("/track.mp3");
        startStream(uri);
        // The next download waits behind the running one, which its own cancel does not match.
        cache.download(next);
        cache.cancelDownload(next);

        cache.cancelDownload(uri);
        // The downloader drops the part it wrote once it stops reading.
        assertTrue(host.until(() -> !new File(cache.getCachePath(uri)).exists(), 10000));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(cache.isInCache(uri));
        // The queued download must then finish and the notification go, both within the wait.
        assertTrue(host.until(() -> received("DOWNLOADED") != null
                && shadowOf(cache).getLastForegroundNotification() == null, 10000));
        assertEquals(next, received("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // A full second with no ERROR, so the cancel ended the first download without an error
        // broadcast.
        assertFalse(host.until(() -> received("ERROR") != null, 1000));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(next).status);
    }

    @Test
    public void cancelWithNoExtrasStopsTheRunningDownload() throws Exception {
        String uri = url("/stream");
        startStream(uri);
        // CANCEL sent straight to FileDownloader with no URI extra still stops the download in
        // progress.
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        assertTrue(host.until(() -> cache.getCacheItem(uri).status == CacheItem.CacheState.CANCELLED, 10000));
    }

    @Test
    public void downloaderNamesTheFileInADirectoryTargetAfterTheUrl() throws Exception {
        File directory = host.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // TO_PATH names a directory here, not a file.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/track.mp3"))
                .putExtra(P + "extra.TO_PATH", directory.getAbsolutePath()));
        assertTrue(host.until(() -> new File(directory, "track.mp3").length() > 0, 10000));
    }

    /**
     * Waits until the download is DOWNLOADING and has bytes on disk, so a following cancel lands
     * mid-transfer.
     */
    private void startStream(String uri) throws Exception {
        host.app.startService(command("DOWNLOAD", uri));
        assertTrue(host.until(() -> cache.getCacheItem(uri).status == CacheItem.CacheState.DOWNLOADING
                && new File(cache.getCachePath(uri)).length() > 0, 10000));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + station.getPort() + path;
    }

    private Intent command(String action, String uri) {
        // The explicit component lets the host resolve the service class from the intent.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** The last AudioCache broadcast of this kind, or null. */
    private Intent received(String name) {
        // Overwritten on every match, so the last broadcast of this kind wins.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
