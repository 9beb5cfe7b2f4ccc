/*
 * Bridges RemoteMetadataTask's DownloadCallback to the activity for the one AudioItem given at
 * construction. Results go to activity.showTrackInfo with that item, and status reports can only
 * record their uri in activity.lastBadHtml.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * Passes a downloaded result for a track to this activity.
 *
 */
final class Audio625751_StreamInfoCallback implements
		RemoteMetadataTask.DownloadCallback {
	final Audio625751 activity;
	final AudioItem item;

	Audio625751_StreamInfoCallback(Audio625751 activity,
	AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String uri, int statusCode) {
		// Only codes -3 and -1 keep the uri on the activity. Any other error is dropped without
		// feedback.
		if (statusCode == -3
				|| statusCode == -1) {
			activity.lastBadHtml = uri;
		}
	}
}
