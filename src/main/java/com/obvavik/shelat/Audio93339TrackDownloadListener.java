/*
 * Download listener bound to one activity and one item: success hands the item and downloaded info
 * to showTrackInfo, and certain failures store the failing url in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio93339TrackDownloadListener implements Downloader.DownloadListener {
	final Audio93339 activity;
	final AudioItem item;
	
	Audio93339TrackDownloadListener(Audio93339 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 record the url; other error codes are ignored.
		if ((code == StreamInfoTask2.NO_STATUS_PAGE) || (code == StreamInfoTask2.BAD_HTML)) {
			activity.lastBadHtml = url;
		}
	}
}
