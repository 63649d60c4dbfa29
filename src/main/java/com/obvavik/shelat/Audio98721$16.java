/*
 * Listener bound to one AudioItem: on success it passes owner, item and info to access$3300; on
 * error it keeps details in lastBadHtml only for error types -3 and -1 and ignores all others.
 */
package com.obvavik.shelat;

final class Audio98721$16 implements StreamInfoTask2.DownloadListener {
	final Audio98721 owner;
	final AudioItem item;

	Audio98721$16(Audio98721 audio98721, AudioItem audioItem) {
		owner = audio98721;
		item = audioItem;
	}

	@Override
    public final void onSuccess(TrackInfo2 info) {
		Audio98721.access$3300(owner, item, info);
	}

	@Override
    public final void onError(String details, int errorType) {
		if (errorType == -3 || errorType == -1) {
			owner.lastBadHtml = details;
		}
	}
}
