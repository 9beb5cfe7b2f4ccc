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
    private static final int NOTIFICATION_ID = 0x0ACA5A7E;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        ConnectivityChecker.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_cache_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String fileID = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileID);

        String result = "ERROR";
        if (map != null) {
            AtomicFile file = new AtomicFile(getFileStreamPath(fileID));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                map.writeTo(out);
                file.finishWrite(out);
                result = "SAVED";
            } catch (IOException e) {
                if (out != null)
                    file.failWrite(out);
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
