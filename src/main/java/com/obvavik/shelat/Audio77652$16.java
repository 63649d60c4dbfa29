/*
 * Relays download callbacks for one item to the activity; track info is persisted with that item.
 */
package com.obvavik.shelat;

final class Audio77652$16 implements StreamInfoTask2.DownloadListener {
    final Audio77652 activity;
    final AudioItem item;

    Audio77652$16(final Audio77652 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo) {
        activity.persistTrackInfo(item, trackInfo);
    }

    @Override
    public final void onPageDownloaded(final String html, final int offset) {
        // A page with any other offset is dropped, so lastBadHtml holds the latest page from one
        // of these two codes.
        if ((offset == -3) || (offset == -1)) {
            // Remember the page for the codes -3 and -1.
            activity.lastBadHtml = html;
        }
    }
}
