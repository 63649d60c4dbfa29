/*
 * Stream-info download listener that hands a successful result, together with its item, to the
 * activity's showTrackInfo.
 */
package com.obvavik.shelat;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
	final AudioActivity audio;
	final AudioItem item;
	TrackDownloadListener(AudioActivity audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final StreamInfo streamInfo) {
		this.audio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String error, final int code) {
		// Only error codes -1 and -3 keep the error text in lastBadHtml; any other code is
		// ignored.
		if (code == -3 || code == -1) {
			this.audio.lastBadHtml = error;
		}
	}

}
