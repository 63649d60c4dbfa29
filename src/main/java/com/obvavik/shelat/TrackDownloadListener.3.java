/*
 * Routes download outcomes for one item back to Audio111537. A success goes to onUrlDownloaded.
 * Error codes -3 and -1 record the failing URL in lastBadHtml, and every other code is ignored.
 */
package com.obvavik.shelat;

final class TrackDownloadListener implements Downloader.DownloadListener {
	
	private final Audio111537 audio;
	private final AudioItem item;
	
	TrackDownloadListener(Audio111537 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult download_result) {
		audio.onUrlDownloaded(item, download_result);
	}

	@Override
	public final void onDownloadError(String url, int error_code) {
		switch (error_code) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}

}
