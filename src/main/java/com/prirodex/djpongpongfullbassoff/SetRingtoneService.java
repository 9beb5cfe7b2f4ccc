/*
 * onHandleIntent reads the item, folder and type extras, calls setSound, then broadcasts the
 * outcome and posts a toast to the main thread. setSound builds media-store values from the item's
 * name and type, then takes one of two paths by API level. From Android 10 it inserts the row
 * first and writes the bytes through it; before that it writes a file in the public directory,
 * removes any row for that path and inserts a new one. Both paths read bytes through open, which
 * tries the asset, then the cache map, then a download. Both finish with
 * RingtoneManager.setActualDefaultRingtoneUri.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. Each request is
 * handled in turn on a worker thread: the asset, the cached copy or a fresh download of the file
 * is copied to the matching public folder, added to the media store with the matching flag and
 * made the default of its type. The outcome is broadcast locally (RINGTONE_SET or ERROR) and
 * shown in a toast; the service stops once no request is left.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and actions carry the package and class name as a prefix, so they cannot clash with
     * other components' keys.
     */
    private static final String PREFIX = "com.prirodex.djpongpongfullbassoff.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT_MS = 15000;

    /**
     * onHandleIntent runs on a worker thread, so the toast is posted to the main looper to be
     * shown.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // A null item skips setSound and is reported as a failure.
        boolean done = item != null && setSound(item, folder, type);

        Intent result = new Intent(done ? RINGTONE_SET : ERROR);
        // Receivers' filters must include this category to match, as AppHost.listen does.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        // done is true only when item was non-null, so item.title is read only then.
        final String message = done
                ? getString(R.string.set_sound_success, item.title, label)
                : getString(R.string.set_sound_failed, label);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the item's file to the public folder of its type, registers it in the media store and
     * makes it the default sound of that type. Returns false on any failure.
     */
    private boolean setSound(AudioItem item, String folder, int type) {
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // Example: a uri ending in /music/track.mp3 gives "track.mp3"; a uri with no path segment
        // falls back to the item's title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title;
        }
        // Guessed from the name's extension; an unknown extension gives null, and the wildcard
        // audio type is stored instead.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Exactly one of the three flags is true for each of the three known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();

        Uri uri = null;
        File target = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the file in shared storage from its name
                // and folder (a name in use gets a new one); the app writes it through the row.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is made before copying, so the bytes have a target; from here on uri is
                // set, and a failed copy makes the catch delete the row.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                // The resources close in reverse order, output first, whether or not the copy
                // throws.
                try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                target = new File(dir, name);
                // The result of mkdirs is not checked; if the folder is missing, the
                // FileOutputStream throws an IOException and the catch deletes the target.
                dir.mkdirs();
                try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                String path = target.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // Before Android 10 the media store finds the file through the DATA path, so the
                // copy must be finished before the insert.
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // A file set before keeps its old row; replace it so the insert is not refused.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    // The copied file is removed when the media store refuses the row.
                    target.delete();
                    return false;
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException | RuntimeException e) {
            // A failure leaves nothing behind. Without the WRITE_SETTINGS grant the system
            // refuses the new default.
            e.printStackTrace();
            if (uri != null) {
                resolver.delete(uri, null, null);
            } else if (target != null) {
                target.delete();
            }
            return false;
        }
    }

    /**
     * The item's bytes: the bundled asset (folder + "/" + uri when a folder is set), the cached
     * copy of a remote file when one exists, or else the remote file itself.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        // The map is null when no cache is loaded, and the path is null when the file has not been
        // downloaded; both lead to the download.
        String cached = (cache != null) ? cache.getDownloadedPath(item.uri) : null;
        if (cached != null) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // An HTTP error status makes getInputStream throw IOException, which setSound turns into
        // false; the caller's try-with-resources closes the stream.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads until end of stream; neither stream is flushed or closed here, which is the
        // caller's job.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
