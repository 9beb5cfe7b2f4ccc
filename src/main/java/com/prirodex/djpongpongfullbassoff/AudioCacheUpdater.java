package com.prirodex.djpongpongfullbassoff;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
public class AudioCacheUpdater extends IntentService
{
    private static final String BROADCAST = "com.prirodex.djpongpongfullbassoff.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.prirodex.djpongpongfullbassoff.extra.";

    /** Its own id, so leaving the foreground never removes AudioCacheService's notification. */
    private static final int NOTIFICATION_ID = 0x0ACA0DA7;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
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
                .setContentTitle(getString(R.string.audio_cache_updating))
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

        String fileID = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");

        String result = "ERROR";
        if (fileID != null && fileID.length() > 0 && key != null && key.length() > 0) {
            AtomicFile file = new AtomicFile(getFileStreamPath(fileID));
            FileOutputStream out = null;
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileID);
                if (map == null)
                    map = read(file);

                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.setPath(key, path);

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
        if (intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // the file's map, or a new empty one when the file does not exist
    private static AudioCacheMap read(AtomicFile file) throws IOException
    {
        FileInputStream in;
        try {
            in = file.openRead();
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
