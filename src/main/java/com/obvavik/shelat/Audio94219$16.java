/*
 * Passes one audio item's downloaded track info to the activity's showTrackInfo and stores the
 * error text in lastBadHtml only for error codes -3 and -1, ignoring all others.
 */
package com.obvavik.shelat;

final class Audio94219$16 implements StreamInfo2.DownloadListener {

	Audio94219$16(final Audio94219 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		activity.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String error, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			activity.lastBadHtml = error;
		}
	}


	final Audio94219 activity;
	final AudioItem audioItem;
}
