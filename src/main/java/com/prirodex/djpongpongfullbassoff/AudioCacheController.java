/*
 * Contract between the player screens and the cache. Most methods take a track uri and read or
 * change one item's priority, downloaded flag, state or path, or start, cancel or delete its
 * download. setCurrent and mergeAndDelete take a cache file ID instead.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.PendingIntent;

/**
 * What the player screens ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheController
{
    void setCurrent(String fileID);

    void mergeAndDelete(String fileID);

    void setItemPriority(String uri, int priority);

    void setItemFlag(String uri, boolean downloaded);

    void setItemStatus(String uri, CacheItem.CacheState status);

    boolean hasItem(String uri);

    CacheItem getItem(String uri);

    boolean download(String uri);

    boolean downloadAudio(String uri, boolean overwrite, boolean autoplay, PendingIntent notifyIntent);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    String getItemPath(String uri);
}
