/*
 * Connects a track metadata lookup to the Radio19496 activity. A result goes to showTrackInfo
 * along with the item it was requested for, and some failure bodies are kept on the activity.
 */
package com.mivorio.dev137436.app236898;

final class Radio19496MetadataCallback implements TrackMetadataLoader.Callback {

	/**
	 * Passed back with the metadata so showTrackInfo knows which item the result describes.
	 */
	final AudioItem item;
	final Radio19496 activity;

	Radio19496MetadataCallback(Radio19496 radio, AudioItem audioItem) {
		this.activity = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String body, int statusCode) {
		// The body is stored in lastBadHtml only for status codes -3 or -1. Any other error code
		// is ignored.
		if (statusCode == -3 || statusCode == -1)
			this.activity.lastBadHtml = body;
	}
}
