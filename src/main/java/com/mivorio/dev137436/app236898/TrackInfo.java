package com.mivorio.dev137436.app236898;

/**
 * A track's artist, album and year (used by Radio19496$16).
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
