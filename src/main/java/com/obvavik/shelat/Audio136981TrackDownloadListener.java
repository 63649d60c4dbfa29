/*
 * A download listener tied to one item. A finished download goes to the owner's
 * handleDownloadResult together with that item, while selected error codes record the failing url
 * in the owner's lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio136981TrackDownloadListener implements Downloader.DownloadListener {
	final Audio136981 owner;
	final AudioItem item;
	
	Audio136981TrackDownloadListener(Audio136981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 result) {
			owner.handleDownloadResult(item, result);
		}

	@Override
	public final void onError(String url, int code) {
			// Only codes -3 and -1 keep the url; other codes are ignored.
			if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
				owner.lastBadHtml = url;
			}
		}

}
