/*
 * Saves a registered AudioCacheMap to its cache file as a foreground worker. onStartCommand puts
 * the service in the foreground before handing the intent to IntentService's queue. onHandleIntent
 * then looks up the map by name and calls write, which streams the map through AtomicFile so a
 * failed save leaves the previous file in place. AudioCacheUpdater reuses both the foreground step
 * and write.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files directory, replacing it only once the new content is complete. Started with
 * startForegroundService, so every start goes to the foreground at once. Each request gets
 * exactly one of SAVED or ERROR, with FILENAME echoed.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST = "com.prirodex.djpongpongfullbassoff.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.prirodex.djpongpongfullbassoff.extra.FILENAME";

    /** Its own id, so leaving the foreground never removes AudioCacheService's notification. */
    private final int notificationId;
    /**
     * String resource id of the notification title.
     */
    private final int notificationTitle;

    public AudioCacheSaver()
    {
        // These are the default saver's notification id and title; subclasses pass their own
        // through the second constructor.
        this("AudioCacheSaver", 0x0ACA5A7E, R.string.audio_cache_saving);
    }

    /** For AudioCacheUpdater, which also writes a map and goes to the foreground the same way. */
    AudioCacheSaver(String name, int notificationId, int notificationTitle)
    {
        super(name);
        this.notificationId = notificationId;
        this.notificationTitle = notificationTitle;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The notification is built on every start, before the request is queued, because a
        // service started with startForegroundService must call startForeground soon after
        // starting or the system stops it.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(notificationTitle))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Using the same id on each start updates one notification rather than adding more.
        startForeground(notificationId, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent gets no broadcast.
        if (intent == null)
            return;

        String fileID = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileID);

        String result = "ERROR";
        // A name with no registered map is reported as ERROR without touching the file.
        if (map != null) {
            try {
                write(new AtomicFile(getFileStreamPath(fileID)), map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the map; the file is replaced only once the new content is complete. */
    static void write(AtomicFile file, AudioCacheMap map) throws IOException
    {
        FileOutputStream out = file.startWrite();
        try {
            map.writeTo(out);
            file.finishWrite(out);
        } catch (IOException e) {
            // failWrite discards the partial new file, and the exception is rethrown so the caller
            // reports ERROR.
            file.failWrite(out);
            throw e;
        }
    }
}
