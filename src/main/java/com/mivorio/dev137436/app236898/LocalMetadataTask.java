/*
 * Fills TrackInfoTask's background step for an asset. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range and converts the tags with
 * TrackMetadata.fromTags, or answers null when the retriever throws. Both the retriever and the
 * descriptor are released whatever the outcome.
 */
package com.mivorio.dev137436.app236898;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, which it closes when done.
 */
public class LocalMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	private static final String TAG = "LocalMetadataTask";

	public LocalMetadataTask(GetMetadataCallback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
		// Only the first descriptor passed to execute is read.
		AssetFileDescriptor afd = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are passed because an asset descriptor may cover a larger file,
			// such as the package, of which the asset is only one range.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackMetadata.fromTags(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "Asset tags not read: " + e);
			// A null result is the failure case that GetMetadataCallback reports with success
			// false.
			return null;
		} finally {
			// Release and close each have their own try, so a failure in one still lets the other
			// run, and neither failure replaces the method's result.
			try {
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "Retriever not released: " + e);
			}
			try {
				afd.close();
			} catch (IOException e) {
				Log.w(TAG, "Asset not closed: " + e);
			}
		}
	}
}
