/*
 * Background task that takes a single asset descriptor and points a MediaMetadataRetriever at the
 * asset's bytes. readTrackInfo turns those bytes into a TrackInfo, and onPostExecute passes that
 * result to the callback.
 */
package com.prirodex.djpongpongfullbassoff;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and delivers them, or null when the asset cannot be read.
 * The descriptor is closed when the lookup ends.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's slice out of the descriptor, which covers the
            // whole package file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure from the retriever, such as unreadable data, becomes a null
            // result rather than an exception.
            return null;
        } finally {
            // Runs on success and failure alike: the retriever is released and the descriptor
            // closed even when setDataSource threw.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The lookup is over either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
