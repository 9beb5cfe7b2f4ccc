/*
 * Turns a cache-file request into a loaded AudioCacheMap on a background worker. onHandleIntent
 * checks the name, and read opens the file through AtomicFile and parses it with
 * AudioCacheMap.readFrom. The map is registered with AudioCacheService before the result is
 * broadcast locally. IntentService runs queued requests one at a time on one worker thread, so
 * loads never overlap here.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file (FILENAME, in the app's files directory) into a new AudioCacheMap, one
 * request after another, registers that map under the file name with
 * AudioCacheService.registerCache, and answers each request with exactly one of LOADED,
 * FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST = "com.prirodex.djpongpongfullbassoff.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.prirodex.djpongpongfullbassoff.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.prirodex.djpongpongfullbassoff.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent gets no broadcast at all.
        if (intent == null)
            return;

        String fileID = intent.getStringExtra(EXTRA_FILENAME);
        // The merge flag plays no part in loading; it only travels back in the broadcast for the
        // receiver.
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String result;
        if (fileID == null || fileID.length() <= 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = read(new AtomicFile(getFileStreamPath(fileID)));
                // registered before LOADED is sent: the receiver looks the map up by name
                AudioCacheService.registerCache(fileID, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // The action is the prefix plus the result, for example BROADCAST + "FILE_NOT_FOUND". The
        // file name is echoed even when it was null.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileID);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The file's map; FileNotFoundException when the file does not exist. */
    static AudioCacheMap read(AtomicFile file) throws IOException
    {
        FileInputStream in = file.openRead();
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
