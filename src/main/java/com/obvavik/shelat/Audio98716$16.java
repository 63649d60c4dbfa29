/*
 * Listener bound to one AudioItem: it passes track info with that item to Audio98716.access$3300,
 * and stores a result in owner.lastHtml only when the response code is -3 or -1.
 */
package com.obvavik.shelat;

final class Audio98716$16 implements StreamInfoTask2.DownloadListener {
	final Audio98716 owner;
	final AudioItem item;

	Audio98716$16(Audio98716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		Audio98716.access$3300(this.owner, this.item, info);
	}

	@Override
	public final void onResult(String result, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			this.owner.lastHtml = result;
		}
	}
}
