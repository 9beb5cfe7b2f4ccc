/*
 * Holds one playlist track. Identity is by uri (matches), full comparison uses the playlist fields
 * (areSame), type checks use PlayerType, and the item travels through a Parcel. writeToParcel and
 * CREATOR must write and read the same fields in the same order.
 */
package com.prirodex.djpongpongfullbassoff;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable so it survives in saved instance state and intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * Its empty uri means matches returns false both for it and against it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.ASSET);

    /** Cache key, download URL, or asset name relative to the playlist's folder. */
    public String uri;
    public String title;
    public String description;
    /** Optional tags; may be null. */
    public String album;
    public String artist;
    public String year;
    public PlayerType mediaType;

    public AudioItem(String uri, String title, String description, PlayerType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    /**
     * The item that stands for "no track". It matches no playlist item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isStreamable() {
        return mediaType == PlayerType.STREAM;
    }

    /** A file bundled in the assets, opened as folder + "/" + uri. */
    public boolean isAsset() {
        return mediaType == PlayerType.ASSET;
    }

    /** The asset's path: folder + "/" + uri, or the uri alone when no folder is set. */
    public String getAssetPath(String folder) {
        // For folder "music" and uri "a.mp3" this gives "music/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    /** Whether the uri is a link worth sharing: true for anything not bundled. */
    public boolean hasExtraInfo() {
        // A null mediaType counts as not bundled, so this returns true.
        return !isAsset();
    }

    /**
     * Whether other is the same track, by uri. False for null and for empty uris, so nothing
     * matches {@link #empty()}.
     */
    public boolean matches(AudioItem other) {
        // Only uri counts: two items with the same uri but different titles still match.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /**
     * Whether a and b describe the same track in every field the playlist holds. False when
     * either is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return false;
        // album, artist and year are not compared, so items differing only in those tags count as
        // the same.
        return a == b || (equal(a.uri, b.uri) && equal(a.title, b.title)
                && equal(a.description, b.description) && a.mediaType == b.mediaType);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type is stored by ordinal, so reading a parcel back relies on PlayerType's constants
        // keeping their order; -1 marks a null type.
        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the write order: uri, title, description, album, artist,
            // year, then the type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            int type = in.readInt();
            // A negative value restores null; any other value indexes PlayerType.values().
            item.mediaType = type < 0 ? null : PlayerType.values()[type];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
