/*
 * Writes straight into Audio625744's package-visible track-info fields and calls its static
 * helpers in a fixed order: clear, fill, bind, mark as showing, refresh, then show dialog 2.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * Fills the track info fields for one item from a lookup result, then shows the info dialog.
 */
final class Audio625744_FileInfoCallback implements TrackInfoCallback {
   final Audio625744 outer;
   final AudioItem item;

   Audio625744_FileInfoCallback(Audio625744 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Removed rather than dismissed, so the next showDialog for it builds a new dialog.
      this.outer.removeDialog(Audio625744.DIALOG_WAIT_FOR_METADATA);
      // Clearing first drops whatever an earlier lookup left, so no field from another track
      // survives.
      Audio625744.clearTrackInfoState(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // A null result leaves artist, album and year empty rather than null; title and description
      // always come from the item.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // File tags carry no stream status, so the shoutcast section is always blank on this path.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio625744.bindTrackInfoFields(this.outer);
      // Set before refreshTrackInfoDialogState so the refresh runs with showingTrackInfo already
      // true.
      this.outer.showingTrackInfo = true;
      Audio625744.refreshTrackInfoDialogState(this.outer);
      this.outer.showDialog(Audio625744.DIALOG_TRACK_INFO);
   }
}
