/*
 * Holds a track's artist, album and year as package-private fields with no checks.
 */
package com.mivorio.dev137436.app236898;

/**
 * A track's artist, album and year (used by Radio19496TrackInfoListener).
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
