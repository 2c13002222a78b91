/*
 * Runs as the background step of TrackInfoTask. It opens the URL given as the first parameter in a
 * MediaMetadataRetriever and turns its tags into TrackMetadata. Any runtime failure returns null,
 * which the base class reports as a failed lookup.
 */
package com.mivorio.dev137436.app236898;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

	private static final String TAG = "RemoteMetadataTask";

	public RemoteMetadataTask(GetMetadataCallback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers form is the one that takes a remote URL.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackMetadata.fromTags(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "Remote tags not read: " + e);
			return null;
		} finally {
			try {
				// Sits in finally so the retriever is released on both the success path and the
				// error path.
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "Retriever not released: " + e);
			}
		}
	}
}
