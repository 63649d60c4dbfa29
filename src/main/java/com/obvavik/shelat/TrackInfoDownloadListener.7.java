/*
 * Download listener that hands a finished download and its item to the activity's showTrackInfo.
 * On error code -3 or -1 it records the failing URL in lastBadHtml; other codes are ignored.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Audio76138 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio76138 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			activity.lastBadHtml = url;
		}
	}
}
