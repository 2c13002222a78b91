/*
 * Built in three ways: empty() hands out one shared default instance, fromStatusPage parses a
 * station status page, and fromTags reads an already opened MediaMetadataRetriever. Counters start
 * at 0 and currentSong at "", so a field a source does not supply reads as zero or empty rather
 * than null.
 */
package com.mivorio.dev137436.app236898;

import android.media.MediaMetadataRetriever;

/**
 * What the track info dialog shows about an item. For a live stream it holds the station's
 * Shoutcast status line (/7.html); for an asset or a remote file it holds the file's tags, with
 * "Artist - Title" as the current song and no listener figures.
 */
public class TrackMetadata {

	/** The shared "nothing known" value. Callers test for it by reference. */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero when the station reports its stream as up (Shoutcast streamstatus). */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	String currentSong = "";

	/**
	 * Every call returns the same instance, so changing its public fields would change every
	 * empty() result.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** Never null; "" when no song is known. */
	public String getCurrentSong() {
		return currentSong;
	}

	/**
	 * Reads a Shoutcast status page such as
	 * "&lt;html&gt;&lt;body&gt;3,1,5,100,4,128,Artist - Song, live&lt;/body&gt;&lt;/html&gt;":
	 * currentlisteners, streamstatus, peaklisteners, maxlisteners, uniquelisteners, bitrate and
	 * the song title, which is the rest of the line and may itself hold commas.
	 * Returns null when the page does not have that form.
	 */
	static TrackMetadata fromStatusPage(String html) {
		// Stripping tags and trimming turns the documented sample into 3,1,5,100,4,128,Artist -
		// Song, live.
		String line = html.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 stops splitting after the sixth comma, so the song keeps its own commas,
		// as in "Artist - Song, live".
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		// One non-numeric counter rejects the whole page rather than returning a partly filled
		// object.
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.currentSong = fields[6].trim();
		return metadata;
	}

	/**
	 * Metadata from the tags of the file a retriever was opened on. The current song is
	 * "Artist - Title", or whichever of the two is present; the retriever's bitrate (bit/s) is
	 * kept in kbit/s.
	 */
	static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		boolean hasTitle = title != null && title.length() > 0;
		boolean hasArtist = artist != null && artist.length() > 0;
		// For example, artist A and title T give "A - T", and when both are missing currentSong
		// stays "".
		if (hasArtist && hasTitle) {
			metadata.currentSong = artist + " - " + title;
		} else if (hasArtist) {
			metadata.currentSong = artist;
		} else if (hasTitle) {
			metadata.currentSong = title;
		}
		if (bitrate != null) {
			try {
				// For example, a tag of 128000 bit/s becomes 128, and any value under 1000 becomes
				// 0.
				metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
			} catch (NumberFormatException e) {
				// no usable bitrate tag
			}
		}
		return metadata;
	}
}
