package com.obvavik.shelat;

/*
 * Hands the download result for an audio item back to the owning activity.
 */
final class Audio96528DownloadCallback implements Downloader.DownloadListener {
	final Audio96528    owner;
	final AudioItem 	item;

	Audio96528DownloadCallback(final Audio96528 audio, final AudioItem audio_item) {
		owner = audio;
		item = audio_item;
	}
	
	@Override
	public final void onDownloaded(final TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}
		
	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other error codes are dropped.
		if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {  
			owner.lastBadHtml = message;
		}
	}
};
