/*
 * Listens for a stream info download; it passes the result to the activity's track info display
 * and keeps the text from two specific error codes.
 */
package com.obvavik.shelat;

final class Audio141925$16 implements StreamInfoTask2.DownloadListener {
	final Audio141925 outer;
	final AudioItem item;

	Audio141925$16(Audio141925 audio1925, AudioItem audioItem) {
		outer = audio1925;
		item = audioItem;
		
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
		return;
	} 

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text; all other codes are ignored.
		if (i == -3 || i == -1) {
			outer.lastBadHtml = s;
		}
		return;
	}
}
