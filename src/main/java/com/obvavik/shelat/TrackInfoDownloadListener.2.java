/*
 * Hands a finished download for one audio item to the activity's showTrackInfo. On error codes -3
 * or -1 it records the failing URL in lastFailedUrl; any other code is ignored.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener
	implements Downloader.DownloadListener {
	final Audio119246 activity;
	final AudioItem item;

	// Track Info
	TrackInfoDownloadListener(Audio119246 activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	// Track Info
	@Override
	public final void onResult(DownloadResult downloadresult) {
		activity.showTrackInfo(item, downloadresult);
	}

	// Track Info
	@Override
	public final void onError(String s, int i) {
		if(i == -3 || i == -1) {
			activity.lastFailedUrl = s;
		}
	}
}
