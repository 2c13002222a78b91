/*
 * Subclasses supply doInBackground with their own parameter type and return TrackMetadata.
 * AsyncTask runs onPostExecute on the main thread, which forwards the result with a success flag.
 */
package com.mivorio.dev137436.app236898;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups: the work runs in the background and its result goes to
 * the callback on the main thread. A null result counts as a failure. A cancelled task does not
 * call back.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

	private final GetMetadataCallback callback;

	protected TrackInfoTask(GetMetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// A null callback is allowed; the result is then dropped.
		if (callback != null) {
			callback.onMetadataDownloaded(metadata != null, metadata);
		}
	}
}
