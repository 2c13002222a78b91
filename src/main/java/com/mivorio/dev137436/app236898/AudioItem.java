/*
 * Describes one track by its type, URI and display text, with optional artist, album and year, and
 * carries it through a Parcel. Two items count as the same for playback through isSameItem, which
 * compares type, uri and title only. equals is not overridden and stays identity. The Parcel
 * constructor reads the seven fields in exactly the order writeToParcel writes them, so adding a
 * field means changing both.
 */
package com.mivorio.dev137436.app236898;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a {@link Playlist}: a live stream, an audio file in the app's assets, or a remote
 * audio file that can be downloaded. It is Parcelable so the screens can keep it in their saved
 * state and hand it to other services.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the audio of an item comes from.
     */
    public enum Type {
        /** A live stream URL (no end, no seeking, not downloadable) */
        LIVE_STREAM,
        /** A path inside the app's assets, opened with getAssets().openFd */
        ASSET,
        /** A remote audio file URL that can be played or downloaded */
        REMOTE_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** The one empty item; it matches no real track, whose uri is never empty. */
    private static final AudioItem EMPTY = new AudioItem(Type.LIVE_STREAM, "", "", "");

    public Type type;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    private AudioItem(Parcel in) {
        String typeName = in.readString();
        // A type written as null comes back as null instead of going through valueOf, which would
        // throw on null.
        type = (typeName != null) ? Type.valueOf(typeName) : null;
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * Every caller gets the same object, and its fields are public, so a change made to it is seen
     * by everyone who holds it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls count as the same; otherwise see {@link #isSameItem(AudioItem)}.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls. When only a is null, the second part is skipped and the result
        // is false. When only b is null, isSameItem returns false.
        return (a == b) || ((a != null) && a.isSameItem(b));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * Streams and remote files have a public address worth sharing; an asset path means nothing
     * outside the app.
     */
    public boolean shouldShareUri() {
        // For example, every ASSET gives false, and so does a REMOTE_FILE whose uri is empty.
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    /**
     * Same type, address and title. A null item is never the same.
     */
    public boolean isSameItem(AudioItem other) {
        // TextUtils.equals counts two nulls as equal, so two items of the same type with null uri
        // and null title are the same.
        return (other != null) && (type == other.type)
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so there are no special contents to
        // report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString((type != null) ? type.name() : null);
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
