/*
 * Passes a download outcome for one item to the activity: a result goes to showTrackInfo, and some
 * errors record the failing URL.
 */
package com.obvavik.shelat;

final class Audio154024TrackDownloadListener implements Downloader.DownloadListener {
	Audio154024TrackDownloadListener(Audio154024 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	final Audio154024 activity;
	final AudioItem item;

	@Override
	public final void onDownloaded(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only these two error codes record the URL; other errors change nothing.
		if (error == StreamInfoTask2.NO_STATUS_PAGE || error == StreamInfoTask2.BAD_HTML)
			activity.failedDownloadUrl = url;
	}
}
