/*
 * Used when no lookup is made. It ends the wait, clears the state, refreshes the dialog state,
 * fills the fields from the item's own title and description with blanks elsewhere, binds them and
 * shows dialog 2.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * Shows the track info dialog from the item alone, with every looked-up field empty.
 */
final class Audio625744_ItemInfoFallback implements Runnable {
   final Audio625744 outer;
   final AudioItem item;

   Audio625744_ItemInfoFallback(Audio625744 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audio625744.DIALOG_WAIT_FOR_METADATA);
      Audio625744.clearTrackInfoState(this.outer);
      // Unlike the lookup callback, the refresh here runs before the fields and showingTrackInfo
      // are set.
      Audio625744.refreshTrackInfoDialogState(this.outer);
      // Title and description come from the item; the fields a lookup would supply are set to
      // empty strings, not null.
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio625744.bindTrackInfoFields(this.outer);
      this.outer.showingTrackInfo = true;
      // Shown last, once every field is set and bound.
      this.outer.showDialog(Audio625744.DIALOG_TRACK_INFO);
   }
}
