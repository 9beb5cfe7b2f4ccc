package com.prirodex.djpongpongfullbassoff;

/**
 * Told by AudioCacheMap whenever an item's cache state changes. fileID is the item key (uri).
 */
public interface AudioCacheStatusListener
{
    void onStatusChanged(String fileID, CacheItem.CacheState state);
}
