package com.mivorio.dev137436.app236898;

final class Radio19496$16 implements TrackInfoListener {

	final AudioItem val$item;
	final Radio19496 this$0;

	Radio19496$16(Radio19496 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo itunestrackmetadata) {
		// Dialog 3 is removed before dialog 2 is shown with the gathered details.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if (itunestrackmetadata != null) {
			this.this$0.trackInfoArtist = itunestrackmetadata.artist;
			this.this$0.trackInfoAlbum = itunestrackmetadata.album;
			this.this$0.trackInfoYear = itunestrackmetadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
