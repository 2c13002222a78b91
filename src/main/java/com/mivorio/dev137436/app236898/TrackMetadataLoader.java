/*
 * Defines the callback a track metadata lookup reports to: one method for parsed metadata, one for
 * a failed answer.
 */
package com.mivorio.dev137436.app236898;

/**
 * Holds the callback type of a station metadata lookup (used by Radio19496MetadataCallback).
 */
final class TrackMetadataLoader {

	interface Callback {
		void onTrackMetadata(TrackMetadata metadata);

		/** body is the answer that could not be read, statusCode the HTTP or error code. */
		void onError(String body, int statusCode);
	}
}
