/*
 * Listens to one AudioItem's track-info download: downloaded info goes to Audio98718.access$3300,
 * and the HTML is kept in lastBadHtml when resultCode is -3 or -1.
 */
package com.obvavik.shelat;

final class Audio98718$16 implements TrackInfoDownloader.DownloadListener {
	final Audio98718 audio;
	final AudioItem item;

	Audio98718$16(Audio98718 outer, AudioItem audioItem) {
		audio = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		Audio98718.access$3300(audio, item, trackInfo);
	}

	@Override
	public final void onDownloadResult(String html, int resultCode) {
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
