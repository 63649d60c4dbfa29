/*
 * Passes download results for one track to Audio98695 through access$3300, and stores the reported
 * file name in lastErrorHtml when the cache location id is -3 or -1.
 */
package com.obvavik.shelat;

final class TrackDownloadListener implements Downloader.DownloadListener {
	final Audio98695 audio;
	final AudioItem item;

	TrackDownloadListener(Audio98695 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		Audio98695.access$3300(audio, item, downloadResult);
	}

	@Override
	public final void onStatus(String fileName, int cacheLocationId) {
        if (cacheLocationId == -3 || cacheLocationId == -1) {
            audio.lastErrorHtml = fileName;
        }
    }
}
