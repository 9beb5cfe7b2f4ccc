/*
 * Carries one item through a remote status lookup. Results go back with that item, and a status
 * with one of two codes stores the uri in lastBadPage.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * Download callback for one item; results go to showTrackInfo for that item.
 */
final class Audio625744_StreamInfoCallback implements RemoteMetadataTask.DownloadCallback {
   final Audio625744 outer;
   final AudioItem item;

   Audio625744_StreamInfoCallback(Audio625744 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(DownloadResult result) {
      // The item travels with the callback, so the result is shown for the track that was asked
      // about.
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onStatus(String uri, int code) {
      // Only codes -3 and -1 record the uri; every other code is ignored.
      if(code == -3 || code == -1) {
         this.outer.lastBadPage = uri;
      }

   }
}
