/*
 * Immutable holder that readTrackInfo fills from a retriever's artist, album and year keys,
 * delivered through TrackInfoCallback.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * The tags read from an audio file. Each field is null when the file does not carry it.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
