/*
 * Hands the outcome of a track-info download for one item back to its Audio76098 owner.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio76098 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio76098 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String itemTitle, int result) {
		// Only error codes -3 and -1 record the item title in lastBadHtml; the listener ignores
		// other codes.
		if ((result == -3) || (result == -1))
			this.owner.lastBadHtml = itemTitle;
	}
}
