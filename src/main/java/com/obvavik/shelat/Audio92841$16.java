package com.obvavik.shelat;

// Callback for the downloader class
final class Audio92841$16 implements Downloader.DownloadListener {
	final Audio92841 owner;
	final AudioItem val$item;

	/**
	 * Keeps the item the download was started for, so the result is handled against that item.
	 */
	Audio92841$16(Audio92841 msradio, AudioItem audioitem) {
		owner = msradio;
		val$item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// Passes the owner, the captured item and the result to access$3300.
		Audio92841.access$3300(owner, val$item, result);
	}

	@Override
	public final void onDownloadError(String err, int code) {
		// For these error codes, keep the error text for later display
		if (code == -3 || code == -1) {
			owner.lastBadHtml = err;
		}
	}
}
