/*
 * Passes TrackInfoFetcher download results for one item to outer's onTrackInfoDownloaded. On error
 * it keeps the returned html in lastBadHtml only for codes -3 and -1 and ignores every other code.
 */
package com.obvavik.shelat;

final class TrackDownloadListener implements TrackInfoFetcher.DownloadListener {
    final Audio102380 outer;

    final AudioItem item;

    TrackDownloadListener(Audio102380 audio102380, AudioItem audioitem) {
        outer = audio102380;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2) {
        outer.onTrackInfoDownloaded(item, trackinfo2);
    }

    @Override
    public final void onError(String html, int code) {
        // keep the returned page for these error codes
        if(code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
