package com.mivorio.dev137436.app236898;

final class Radio19496$15 implements TrackMetadataLoader.Callback {

	final AudioItem val$item;
	final Radio19496 this$0;

	Radio19496$15(Radio19496 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackmetadata) {
		this.this$0.showTrackInfo(this.val$item, trackmetadata);
	}

	@Override
	public final void onError(String body, int statusCode) {
		// The body is stored in lastBadHtml only for status codes -3 or -1. Any other error code
		// is ignored.
		if (statusCode == -3 || statusCode == -1)
			this.this$0.lastBadHtml = body;
	}
}
