/*
 * Holds one mutable record of the audio cache, with public fields and no setters, a copy
 * constructor for handing records across threads, and a factory for unknown keys.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * One record of the audio cache: the item key (the track uri), its cache state, whether its file
 * is downloaded, where that file lives and how important it is to keep.
 */
public class CacheItem
{
    /**
     * The states a cached item goes through, from queued for download to played. The enum name is
     * what AudioCacheService broadcasts and what AudioCacheMap stores on disk.
     */
    public static enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /** The item key, i.e. the track uri. */
    public String fileName;
    /**
     * A new record starts as NONE, not pinned, with path "" and priority 0.
     */
    public CacheState state = CacheState.NONE;
    /** The downloaded flag: true while the item's file is in the cache. */
    public boolean pinned;
    /** Absolute path of the cached file, "" while none was assigned. */
    public String path = "";
    /** 0 is the highest priority; the map evicts the highest number first. */
    public int priority;

    public CacheItem(String fileName)
    {
        this.fileName = fileName;
    }

    /** A copy, so a reader on another thread never sees the record change under it. */
    CacheItem(CacheItem other)
    {
        // Every field is a primitive, an enum or a String, so this field-by-field copy shares
        // nothing mutable with other.
        this.fileName = other.fileName;
        this.state = other.state;
        this.pinned = other.pinned;
        this.path = other.path;
        this.priority = other.priority;
    }

    /**
     * The record for an unknown key: key "", state NONE, not pinned. A new instance each time, so
     * no caller can change another caller's placeholder.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
