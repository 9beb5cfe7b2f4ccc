/*
 * Shows track info from the AudioItem alone, as a Runnable, without any lookup result. It closes
 * the wait dialog, resets and clears, then fills every field from the item or with empty strings.
 * Last it prepares the dialog, sets the flag and shows DIALOG_TRACK_INFO.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * Shows the track info dialog with only the title and description.
 *
 */
final class Audio625751_ItemInfoFallback implements
		Runnable {
	final Audio625751 activity;
	final AudioItem item;

	Audio625751_ItemInfoFallback(Audio625751 activity,
		AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio625751.DIALOG_WAIT_FOR_METADATA);

		activity.resetTrackInfo();
		// Unlike the TrackInfoCallback path, views are cleared before the fields are filled, not
		// after the dialog is prepared.
		activity.clearTrackInfoViews();
		// Only title and description carry values, and every other field is empty.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The closing order matches the callback path: prepare, set showingTrackInfo, then show.
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio625751.DIALOG_TRACK_INFO);
	}
}
