/*
 * Passes downloaded track info on to the activity; on an error it keeps the returned HTML in
 * lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener implements TrackInfoDownloader.Listener {
	private final Audio76136 activity;
	private final AudioItem item;

	TrackInfoDownloadListener(Audio76136 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			activity.lastBadHtml = html;
	}
}
