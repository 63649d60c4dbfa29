package com.obvavik.shelat;

final class Audio154024TrackDownloadListener implements Downloader.DownloadListener {
	Audio154024TrackDownloadListener(Audio154024 audio154024, AudioItem audioitem) {
		super();
		this$0 = audio154024;
		val$item = audioitem;
	}

	final Audio154024 this$0;
	final AudioItem val$item;

	@Override
	public final void onDownloaded(TrackInfo2 result) {
		// Completion is forwarded together with the item this download was started for.
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only codes -3 and -1 record the URL; every other error is ignored here.
		if (error == -3 || error == -1)
			this$0.failedDownloadUrl = url;
	}
}
