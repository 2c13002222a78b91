/*
 * A Runnable that closes the progress dialog when run. It then fills the activity's track info
 * fields from the item alone and opens the track info dialog.
 */
package com.mivorio.dev137436.app236898;

/**
 * This is the fallback when no track info is available: the track info dialog shows only the
 * item's title and description.
 */
final class Radio19496ShowItemInfo implements Runnable {

    final Radio19496 activity;
    final AudioItem item;

    Radio19496ShowItemInfo(Radio19496 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Radio19496.DIALOG_GETTING_INFO);
        activity.trackInfoTitle = item.title;
        // These are cleared so that a previous track's details do not appear.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // Title and description are copied straight from the item, so they are null here whenever
        // the item's are.
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(Radio19496.DIALOG_TRACK_INFO);
    }
}
