/*
 * Passes a finished track download to showTrackInfo. Error text is kept in lastBadHtml only for
 * status -3 or -1; other statuses are ignored.
 */
package com.obvavik.shelat;

final class TrackDownloadListener implements Downloader.DownloadListener {
	final Audio102430 activity;
	final AudioItem item;

	TrackDownloadListener(Audio102430 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}	

	@Override
	public final void onDownloaded(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String text, int status) {
		switch (status) {
			case -3:
			case -1:
				activity.lastBadHtml = text;
				break;
		}
	}
}
