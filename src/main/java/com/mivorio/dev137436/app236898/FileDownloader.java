/*
 * Downloads files over HTTP in a background service, one request at a time, and reports each stage
 * through local broadcasts that carry the request's extras. onHandleIntent reads a request on the
 * worker thread and hands it to downloadFile. downloadFile resolves the target file, holds a Wi-Fi
 * lock, and streams the body through HttpUtils with a ProgressReporter as listener. Cancels arrive
 * through onStartCommand on the main thread and set cancelRequested and the reporter's cancelled
 * flag. After the download the worker checks cancelRequested to choose between a cancelled and a
 * downloaded broadcast, so the volatile fields are shared between these two threads.
 */
package com.mivorio.dev137436.app236898;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel or by onDestroy, and cleared at the start of each request; the
     * worker reads it once downloadFile returns.
     */
    private volatile boolean cancelRequested;
    /**
     * URI and timestamp of the request being handled, which onStartCommand reads to decide whether
     * a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the current download, replaced for each one; onStartCommand and onDestroy set
     * its cancelled flag to end progress reports.
     */
    ProgressReporter task;
    
    /**
     * Turns HttpUtils progress callbacks into progress broadcasts that carry the reporter's own
     * copy of the request's extras.
     */
    private final class ProgressReporter implements HttpUtils.ProgressListener {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressReporter (String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * The buffer is five percent of the total but never less than 2 MiB: a 100 MiB file gives
         * 5 MiB, a 10 MiB file gives 2 MiB, and before setTotalBytes runs the total is 0, so 2 MiB
         * is used.
         */
        @Override
        public final int getBufferSize() {
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long completed) {
            // No progress is sent once cancelled, and the flag itself is handed back to the
            // caller.
            if (!cancelled) broadcastProgress(fromUri, completed, totalBytes, requestIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }
    };

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null when a
     * path is missing or an IOException occurs, and in that case an error broadcast has already
     * been sent.
     */
    private File downloadFile (String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) return null;

        File result = new File (toPath);

        if (result.isDirectory()) {
            // A directory target takes its file name from the source URL.
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                result = new File(result, name);
            }
        }

        // With overwrite off, an existing file counts as already downloaded, and onHandleIntent
        // then reports it as downloaded without any network access.
        if (!overwrite && result.exists()) {
            return result;
        }

        // Keep the Wi-Fi connection awake during the download
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {

            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however many acquires ran.
                wifiLock.setReferenceCounted(false);
                // A failing acquire is only logged, and the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            {
                String filename = result.getAbsolutePath();
                // The downloading broadcast names the resolved absolute path, which differs from
                // the requested path when that was a directory.
                broadcastDownload (fromUri, filename, requestIntent);
            }

            task = new ProgressReporter(fromUri, new Intent(requestIntent));

            HttpURLConnection connection = HttpUtils.openConnection (fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type is on the rejection list is dropped before any
                // bytes are written, and the catch block below reports it as an error.
                if (unacceptableMimeTypes != null && HttpUtils.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException ("Unacceptable content-type.");
                }

                HttpUtils.downloadToFile(connection, result, task);
            }

            return result;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError (fromUri, e.getMessage(), requestIntent);
        } finally {
            // Released only if held, since the acquire above may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Each broadcast copies the request's extras first and then sets the URI and its own fields,
     * so receivers can match a report to the request that caused it.
     */
    private void broadcastCancelled (String fromUri, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError (String fromUri, String message, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running download as cancelled, so its progress broadcasts end and the worker
        // reports it as cancelled when downloadFile returns.
        cancelRequested = true;
        if (task != null) task.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // A cancel is handled in onStartCommand; it is queued only so that the service stops
        // once the downloads before it are done.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel applies to the download it was sent for, not to those queued after it.
        cancelRequested = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra (EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra (EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        
        // Both the source URI and the target path are required; without either, only an error
        // broadcast is sent.
        if (fromUri != null && toPath != null) {
            File result = downloadFile (fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel takes precedence over the result, so even a finished download is reported
            // only as cancelled.
            if (cancelRequested) {
                broadcastCancelled (fromUri, intent);
                return;
            }

            // A null result means an error was already broadcast inside downloadFile.
            if (result != null) {
                broadcastDownloaded (fromUri, result.getAbsolutePath(), intent);
            }
        } else {
            broadcastError (fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                boolean match = true;
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra (EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download does not apply to it
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) match = false;
                // A cancel without a URI applies to whatever is downloading, with no timestamp
                // check. One with a URI must equal the current URI exactly and pass the timestamp
                // check. For example, a cancel stamped 100 for a download stamped 200 is ignored,
                // while a timestamp of 0 on either side skips the check.
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && match) {
                    cancelRequested = true;
                    // The worker reports the download as cancelled once it has stopped.
                    if (task != null) task.cancelled = true;
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Extra keys shared by requests and broadcasts; each outgoing broadcast sets EXTRA_FROM_URI
     * after copying the request's extras.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app236898.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app236898.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app236898.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app236898.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app236898.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app236898.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app236898.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app236898.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app236898.extra.TOTAL_BYTES";
 
    /**
     * The only action this service treats specially; an intent with any other action is handled as
     * a download request.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app236898.FileDownloader.action.CANCEL";
 
    /**
     * Broadcast actions for the stages of a download, each sent through the local broadcast
     * manager with the default category.
     */
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev137436.app236898.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.mivorio.dev137436.app236898.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev137436.app236898.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app236898.FileDownloader.broadcast.ERROR";
    private static final String ACTION_CANCELLED = "com.mivorio.dev137436.app236898.FileDownloader.broadcast.CANCELLED";

    private void broadcastDownload (String fromUri, String filename, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both counts, and totalBytes is 0 if no total has been set.
     */
    private void broadcastProgress (String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded (String fromUri, String filename, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
