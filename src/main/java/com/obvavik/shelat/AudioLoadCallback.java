/*
 * Forwards a Downloader result for one AudioItem to its Audio129259 owner: a success shows the
 * track info, and two failure codes store the url in owner.lastBadHtml, while other codes are
 * ignored.
 */
package com.obvavik.shelat;

final class AudioLoadCallback implements Downloader.DownloadListener {
	
	final Audio129259 owner;
	final AudioItem item;
	
	AudioLoadCallback(final Audio129259 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only failures with codes -3 and -1 keep the url.
		if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
			owner.lastBadHtml = url;
		}
	}
	
}
