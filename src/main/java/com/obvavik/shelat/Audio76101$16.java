/*
 * Listens for one track lookup for a given item: it passes the track info to the owner together
 * with that item, and stores the raw page from some download statuses on the owner.
 */
package com.obvavik.shelat;

final class Audio76101$16 implements StreamInfoTask2.DownloadListener {
    final Audio76101 owner;
    final AudioItem item;


    Audio76101$16(Audio76101 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 sti) {
        Audio76101.access$3300(owner, this.item, sti);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        // Only statuses -3 and -1 keep the downloaded page.
        if (status == -3 || status == -1) {
            // Each matching status overwrites the page saved before it.
            owner.lastBadHtml = html;
        }
    }
}
