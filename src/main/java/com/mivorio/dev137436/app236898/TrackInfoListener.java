/*
 * A callback interface with a single method that takes the looked-up TrackInfo.
 */
package com.mivorio.dev137436.app236898;

/**
 * Receives a track's details (used by Radio19496TrackInfoListener); null when none were found.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
