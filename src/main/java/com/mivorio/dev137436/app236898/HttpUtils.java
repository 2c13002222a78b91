/*
 * Static HTTP helpers. openConnection prepares an unconnected GET, isContentTypeUnacceptable
 * checks the response's media type, and downloadToFile streams the body to a file while a
 * ProgressListener follows it and may stop it. A connection from openConnection can be checked and
 * then handed to downloadToFile, which disconnects it in every case. readText reads a whole stream
 * into memory as text.
 */
package com.mivorio.dev137436.app236898;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP that FileDownloader uses.
 */
public final class HttpUtils {

    /**
     * Follows a download. setTotalBytes comes first (0 when the server does not say), then
     * getBufferSize, then onProgress after every read with the bytes written so far.
     */
    public interface ProgressListener {
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long completed);

        void setTotalBytes(long total);
    }

    private HttpUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 text; the caller closes it.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole body is collected as bytes and decoded only once at the end. A multi-byte
        // UTF-8 character split across two reads therefore still decodes correctly.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A GET connection that is not yet connected. Null headers are not sent; the timeouts are in
     * milliseconds.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        // The cast requires an http or https URL; any other scheme throws ClassCastException here.
        // openConnection does not contact the server, which happens later on getResponseCode,
        // getContentType or getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's media type (without parameters such as charset) is one of the
     * given ones, e.g. "text/html; charset=utf-8" against "text/html". Connects if need be.
     */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        // getContentType connects and reads the response headers if that has not happened yet, so
        // this call may block on the network.
        String contentType = connection.getContentType();

        if (contentType == null) {
            // A response without a Content-Type header is treated as acceptable.
            return false;
        }
        int ix = contentType.indexOf(';');
        if (ix >= 0) {
            contentType = contentType.substring(0, ix);
        }
        // Trimming and lower-casing with the ROOT locale make "Text/HTML " match "text/html". The
        // entries of the collection must already be lower case to match.
        return unacceptableTypes.contains(contentType.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Writes the response body to the file. Returns true when the whole body was written and false
     * when the listener stopped it. An error answer (404 and the like) throws before the file is
     * opened; a body that is not complete is deleted, so no part download is left behind.
     */
    public static boolean downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            // getInputStream sends the request. For an error status it throws here, before the
            // file is created, so no empty file appears.
            InputStream in = connection.getInputStream();
            try {
                // getContentLength answers -1 when the server gives no length, and the clamp turns
                // that into 0.
                listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
                byte[] buffer = new byte[listener.getBufferSize()];
                OutputStream out = new FileOutputStream(file);
                boolean complete = false;
                try {
                    long completed = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        completed += count;
                        // A true answer breaks out while count is still positive, so complete
                        // stays false and the partial file is deleted below.
                        if (listener.onProgress(completed)) {
                            break;
                        }
                    }
                    // Only reaching end of stream counts as complete. Example: a stop after 8192
                    // of 20000 bytes leaves count at 8192, so complete is false. An exception
                    // thrown from read or write also skips this line, leaving complete false.
                    complete = count == -1;
                } finally {
                    // The output is closed before the delete so the file is no longer open when it
                    // is removed.
                    out.close();
                    if (!complete) {
                        file.delete();
                    }
                }
                return complete;
            } finally {
                // The finally blocks unwind in order: the file stream first, then the input
                // stream, then the connection, each even when an earlier step throws.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
