package com.obvavik.shelat;

final class AudioLoadCallback implements Downloader.DownloadListener {
	
	final Audio129259 owner;
	final AudioItem item;
	
	AudioLoadCallback(final Audio129259 arg1, final AudioItem arg2) {
		owner = arg1;
		item = arg2;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 data) {
		owner.showTrackInfo(item, data);
	}
	
	@Override
	public final void onError(String error, int stamp) {
		// As ints these are -3 and -1. Only failures with these stamps keep the error text.
		if (stamp == 0xFFFFFFFD || stamp == 0xFFFFFFFF) {
			owner.lastBadHtml = error;
		}
	}
	
}
