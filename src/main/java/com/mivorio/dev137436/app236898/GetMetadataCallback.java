/*
 * A one-method callback through which metadata tasks report their outcome.
 */
package com.mivorio.dev137436.app236898;

/**
 * Answer of a TrackInfoTask, given on the main thread. On failure success is false and the
 * metadata is null.
 */
public interface GetMetadataCallback {
	void onMetadataDownloaded(boolean success, TrackMetadata metadata);
}
