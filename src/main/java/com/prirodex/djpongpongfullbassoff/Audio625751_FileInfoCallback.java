/*
 * Receives the metadata lookup result for one AudioItem and turns it into the activity's track
 * info dialog. The wait dialog is removed first. The activity's track info fields are then reset
 * and refilled from the item and the optional TrackInfo. Last, the dialog is prepared, marked as
 * showing and shown.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * Fills in the track info fields of this activity and shows the
 * track info dialog.
 *
 */
final class Audio625751_FileInfoCallback implements
		TrackInfoCallback {
	final Audio625751 activity;
	final AudioItem item;

	Audio625751_FileInfoCallback(Audio625751 activity,
	AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(Audio625751.DIALOG_WAIT_FOR_METADATA);
		// Resets before filling so no field from an earlier track survives.
		activity.resetTrackInfo();
		// Title always comes from the item, so it is set even when info is null.
		activity.trackInfoTitle = item.title;
		// Without info, artist, album and year become empty strings, never null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		// Views are cleared after the dialog is prepared and before it is shown.
		activity.clearTrackInfoViews();
		activity.showDialog(Audio625751.DIALOG_TRACK_INFO);
	}
}
