/*
 * Relays download results for one AudioItem to an Audio132631 screen.
 */
package com.obvavik.shelat;

final class Audio132631TrackDownloadListener implements Downloader.DownloadListener {
	final Audio132631 audio;
	final AudioItem item;
	
	Audio132631TrackDownloadListener(Audio132631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorDetails, int errorCode) {
		// Only these two codes store the error details. Other errors are ignored.
		if ((errorCode == StreamInfoTask2.BAD_HTML) ||
			(errorCode == StreamInfoTask2.NO_STATUS_PAGE)) {
			audio.lastBadHtml = errorDetails;
		}
	}
}
