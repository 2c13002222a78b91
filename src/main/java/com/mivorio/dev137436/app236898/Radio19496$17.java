package com.mivorio.dev137436.app236898;

/**
 * This is the fallback when no track info is available: dialog 2 shows only the item's title and
 * description.
 */
final class Radio19496$17 implements Runnable {

    final Radio19496 this$0;
    final AudioItem val$item;

    Radio19496$17(Radio19496 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        // These are cleared so that a previous track's details do not appear.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
