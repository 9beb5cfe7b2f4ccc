/*
 * Called on the thread that made the change, after the map's lock is released.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * Told by AudioCacheMap whenever an item's cache state changes. uri is the item key.
 */
public interface AudioCacheStatusListener
{
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
