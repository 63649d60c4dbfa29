package com.obvavik.shelat;

final class Audio137933$16 implements StreamInfoTask2.DownloadListener {
	final Audio137933 outer;
    final AudioItem item;

	Audio137933$16(Audio137933 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		Audio137933.access$3300(outer, item, trackInfo);
	}

	@Override
	public final void onDownloadError(String html, int code) {
		// Only codes -3 and -1 keep the returned html; any other error code leaves lastBadHtml
		// unchanged.
		if ((code == -3) || (code == -1))
			outer.lastBadHtml = html;
	}
}
