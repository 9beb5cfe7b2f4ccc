/*
 * Implemented by the screens that show tags; StreamMetadataTask calls it from onPostExecute.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * Receives the tags of a file lookup on the UI thread; info is null when nothing could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
