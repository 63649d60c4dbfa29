package com.obvavik.shelat;

final class Audio141430DownloadListener implements Downloader.DownloadListener {
	Audio141430DownloadListener(Audio141430 activity,
			final AudioItem track) {
		super();
		this.activity = activity;
		this.item = track;
	}

	final Audio141430 activity;
	final AudioItem item;

	@Override
	public final void onDownloaded(TrackInfo2 result) {
		activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the url in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				activity.lastBadHtml = url;
			}
			break;
		}
	}
}
