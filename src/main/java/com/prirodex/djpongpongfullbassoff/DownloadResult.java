/*
 * Holds one stream status reading immutably, as public int fields plus a title that is never null.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * A live stream's status as its 7.html page gives it: current listeners, stream status (non-zero
 * when online), peak, max and unique listeners, bitrate in kbps, and the song or stream title.
 */
public class DownloadResult {
    /**
     * All counts are 0 and the title is empty.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamName;

    DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getStreamName needs no check.
        this.streamName = (streamName != null) ? streamName : "";
    }

    /**
     * The shared "no stream data" result; callers compare it by reference.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The song or stream title; "" when the page gave none, never null.
     */
    public String getStreamName() {
        return streamName;
    }
}
