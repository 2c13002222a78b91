/*
 * Takes a looked-up artist, album and year and writes them, with the item's own title and
 * description, into the activity's track info fields. It then opens the track info dialog, which
 * gives the user the same view as the item-only fallback.
 */
package com.mivorio.dev137436.app236898;

final class Radio19496TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Radio19496 activity;

	Radio19496TrackInfoListener(Radio19496 radio, AudioItem audioItem) {
		this.activity = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog is shown with the gathered details.
		this.activity.removeDialog(Radio19496.DIALOG_GETTING_INFO);
		this.activity.trackInfoTitle = this.item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Cleared on both branches, since this lookup never supplies a value for
		// trackInfoShoutcast.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Radio19496.DIALOG_TRACK_INFO);
	}
}
