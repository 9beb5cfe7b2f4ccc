/*
 * On a worker thread, points a MediaMetadataRetriever at the url and reads its tags through
 * TrackInfoTask.readTrackInfo, releasing the retriever in finally. onPostExecute hands the tags,
 * or null, to the callback on the UI thread.
 */
package com.prirodex.djpongpongfullbassoff;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its url and delivers them, or null when the file
 * cannot be read.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The two-argument form is the one for network urls; the empty map sends no extra
            // request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
