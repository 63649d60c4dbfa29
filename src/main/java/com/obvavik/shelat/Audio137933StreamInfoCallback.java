package com.obvavik.shelat;

final class Audio137933StreamInfoCallback implements Downloader.DownloadListener {
	final Audio137933 outer;
    final AudioItem item;

	Audio137933StreamInfoCallback(Audio137933 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url; any other error code leaves lastBadHtml unchanged.
		if ((code == StreamInfoTask2.NO_STATUS_PAGE) || (code == StreamInfoTask2.BAD_HTML))
			outer.lastBadHtml = url;
	}
}
