package com.obvavik.shelat;

// Receives the download of an item's track info.
final class Audio132688$16 implements Downloader.DownloadListener {

	final Audio132688 owner;
	final AudioItem item;

	Audio132688$16(Audio132688 _audio, AudioItem item) {
		owner = _audio;
		this.item = item;
	}

	@Override
	public void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	/**
	 * Other error codes are dropped without telling the owner. Each match overwrites the previous
	 * text.
	 */
	@Override
	public void onDownloadError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the text
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}

}
