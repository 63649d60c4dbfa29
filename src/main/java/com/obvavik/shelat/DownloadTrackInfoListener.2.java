/*
 * Forwards a download result for one AudioItem to the owning Audio98696 through processTrackInfo;
 * on error it only records the failing URL in owner.lastBadHtml, and only for status codes -3 and
 * -1.
 */
package com.obvavik.shelat;

final class DownloadTrackInfoListener implements Downloader.DownloadListener {

	DownloadTrackInfoListener(Audio98696 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadResult (DownloadResult result) {
		owner.processTrackInfo (item, result);
	}

	@Override
	public final void onDownloadError (String url, int statusCode) {
		// the URL is only remembered for these two error codes
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = url;
		}
	}

	private final Audio98696 owner;
	private final AudioItem item;
}
