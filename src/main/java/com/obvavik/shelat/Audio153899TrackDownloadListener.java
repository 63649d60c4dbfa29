/*
 * Relays one item's download outcome back to its Audio153899 instance. A successful result is
 * passed to showTrackInfo together with the stored item, while a failure only updates shared state
 * on audio.
 */
package com.obvavik.shelat;

final class Audio153899TrackDownloadListener implements Downloader.DownloadListener {

    final Audio153899 audio;
    final AudioItem item;

    Audio153899TrackDownloadListener(final Audio153899 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int statusCode) {
        // Only codes -3 and -1 record the url in lastBadHtml; other failure codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
        }
    }

}
