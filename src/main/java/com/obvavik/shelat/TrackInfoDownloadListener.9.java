/*
 * Passes one item's track-info download result to its owner, and on download status -3 or -1
 * records the uri in owner.lastUrl; every other status is ignored.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
	
	final Audio93302 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio93302 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		owner.handleTrackInfoDownloadedOrFailed(item, trackInfo);
	}

	@Override
	public final void onDownloadStatus(String uri, int downloadStatus) {
		switch(downloadStatus) {
		case -3:
		case -1:
			owner.lastUrl = uri;
			break;
		}
	}

}
