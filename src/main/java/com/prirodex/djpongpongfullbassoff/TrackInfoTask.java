/*
 * Abstract AsyncTask base with two static helpers shared by the lookups. readTrackInfo turns a
 * retriever whose source is set into a TrackInfo, and release frees the retriever afterwards.
 * Subclasses call release in finally, after reading or after failing to read.
 */
package com.prirodex.djpongpongfullbassoff;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common supertype of the track-info lookups, so a screen keeps and cancels whichever one runs
 * through one field. P is what the task reads (a stream uri or an asset descriptor), R what it
 * delivers. Results are delivered in onPostExecute, which AsyncTask skips after cancel, so a
 * cancelled lookup never reports.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the file lacks, which is how TrackInfo's fields
        // come to be null.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Frees the retriever's native resources; a failure to do so is ignored.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more can be freed.
        }
    }
}
