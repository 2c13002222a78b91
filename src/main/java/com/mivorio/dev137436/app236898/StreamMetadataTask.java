/*
 * Runs as the background step of TrackInfoTask. It builds the status page URL from the first
 * parameter's protocol, host and port, fetches it through HttpUtils with a browser-like user
 * agent, and parses the body with TrackMetadata.fromStatusPage. A non-200 reply, an IO failure or
 * a page of the wrong form all yield null, which the base class reports as failure.
 */
package com.mivorio.dev137436.app236898;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from the Shoutcast page /7.html at the root of the
 * stream URL's host and port, e.g. http://host:8000/stream gives http://host:8000/7.html.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

	private static final String TAG = "StreamMetadataTask";

	public StreamMetadataTask(GetMetadataCallback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... stationUris) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(stationUris[0]);
			// The stream's path and query are dropped. A URL without a port gives -1 here, which
			// the URL constructor takes as the protocol's default port.
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			// Shoutcast answers /7.html only to browsers; other clients get the stream.
			connection = HttpUtils.openConnection(statusUrl.toString(), null, "Mozilla/5.0", 15000, 15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return TrackMetadata.fromStatusPage(HttpUtils.readText(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Status page not read: " + e);
			return null;
		} finally {
			// disconnect sits in finally so the connection is released on every path, including
			// the early null return.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
