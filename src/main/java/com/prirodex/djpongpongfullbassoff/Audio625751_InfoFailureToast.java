/*
 * Runs when a track info lookup fails, posted as a Runnable. It touches no trackInfo field and
 * leaves showingTrackInfo as it was, so any earlier track info stays in place.
 */
package com.prirodex.djpongpongfullbassoff;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the
 * track info could not be retrieved.
 *
 */
final class Audio625751_InfoFailureToast implements Runnable {
	final Audio625751 activity;

	Audio625751_InfoFailureToast(Audio625751 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio625751.DIALOG_WAIT_FOR_METADATA);
		// The progress dialog is gone first, so this toast is the only sign the lookup failed.
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
