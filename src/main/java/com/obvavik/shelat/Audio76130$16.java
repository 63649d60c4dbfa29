/*
 * Passes track-info download results for one item to Audio76130: a loaded TrackInfo2 is shown, and
 * a failure coded -3 or -1 stores its message in lastStatusHtml.
 */
package com.obvavik.shelat;

final class Audio76130$16 implements TrackInfoDownloader.DownloadListener {
	final Audio76130 this$0;
	final AudioItem val$item;

	Audio76130$16(Audio76130 audio76130, AudioItem audioitem) {
		this.this$0 = audio76130;
		this.val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2) {
		this.this$0.showTrackInfo(this.val$item, trackinfo2);
	}

	@Override
	public final void onFailed(String s, int i) {
		if (i == -3 || i == -1) {
			this.this$0.lastStatusHtml = s;
		}
	}
}
