/*
 * Marks one item downloaded in a named cache file, as a foreground worker that reuses
 * AudioCacheSaver's start and write. It prefers the live map from AudioCacheService and falls back
 * to reading the file. It then sets the flag, state and path, writes the file atomically and
 * broadcasts the result.
 */
package com.prirodex.djpongpongfullbassoff;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current (AUDIO_CACHE_FILENAME): the
 * item KEY becomes downloaded, DOWNLOADED, with its file at PATH, and the file is saved. The map
 * registered under that name is updated when there is one, so a later selection of that file does
 * not bring back a stale copy; otherwise the file is read (or a new map begun when it is missing).
 * Started with startForegroundService, so every start goes to the foreground at once. Each
 * request gets exactly one of SAVED or ERROR carrying all the request's extras (AUTOPLAY and
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    private static final String BROADCAST = "com.prirodex.djpongpongfullbassoff.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.prirodex.djpongpongfullbassoff.extra.";

    public AudioCacheUpdater()
    {
        // Its own notification id and title keep its notification separate from the saver's.
        super("AudioCacheUpdater", 0x0ACA0DA7, R.string.audio_cache_updating);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String fileID = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");

        String result = "ERROR";
        // A missing file name or key gives ERROR without touching storage. A null path is
        // accepted, since setPath stores it as "".
        if (fileID != null && fileID.length() > 0 && key != null && key.length() > 0) {
            AtomicFile file = new AtomicFile(getFileStreamPath(fileID));
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileID);
                if (map == null) {
                    try {
                        // Only a missing file starts an empty map. Any other read failure, such as
                        // an unknown version, goes to ERROR without writing, so that file is left
                        // as it was.
                        map = AudioCacheLoader.read(file);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }

                map.setDownloaded(key, true);
                // On a registered map with a statusListener, the listener hears of DOWNLOADED
                // whenever this changes the state or adds the item.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.setPath(key, path);

                write(file, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so the receiver also gets KEY, PATH and the file name
        // back.
        if (intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
