/*
 * Names the three ways a track is played; isLive lets callers single out live streams from the two
 * downloadable kinds.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * How a track is played. The ordinal travels as the PLAYER_TYPE extra; STREAM (ordinal 0) is the
 * default.
 */
public enum PlayerType {
    /** A remote file, downloadable to the cache. */
    STREAM,
    /** A file bundled in the app's assets. */
    ASSET,
    /** A live stream: neither downloadable nor cacheable. */
    LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
