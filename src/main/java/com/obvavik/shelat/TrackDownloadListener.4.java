package com.obvavik.shelat;

/**
 * Passes StreamInfoTask2 download callbacks for one item to the Audio132631 screen.
 */
final class TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio132631 audio;
	final AudioItem item;
	
	TrackDownloadListener(Audio132631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived(TrackInfo2 info) {
		Audio132631.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String errorDetails, int errorCode) {
		// Only error codes -1 and -3 keep their details; other codes are ignored.
		if ((errorCode == (-1)) ||
			(errorCode == (-3))) {
			audio.lastErrorMessage = errorDetails;
		}
	}
}
