package com.obvavik.shelat;

final class Audio76131TrackDownloadListener implements Downloader.DownloadListener {
	Audio76131TrackDownloadListener(Audio76131 activity, AudioItem item) {
		this.activity = activity;
		
		this.item = item;
	}

	final Audio76131 activity;
	final AudioItem item;

	@Override
	public final void onDownloaded(TrackInfo2 downloadResult) {

		activity.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String url, int failReason) {

		// Only failure reasons -3 and -1 store the url in lastStatusHtml. Any other reason is
		// ignored.
		if (failReason == StreamInfoTask2.NO_STATUS_PAGE ||
			failReason == StreamInfoTask2.BAD_HTML) {
			
			activity.lastStatusHtml = url;
		}				
	}
}
