/*
 * Ties one track-info download to its owner and item: track info goes to the owner's display, and
 * status messages with code -3 or -1 are kept in the owner's lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio76171$16 implements StreamInfoTask2.DownloadListener {
    final Audio76171 owner;
    final AudioItem item;

    Audio76171$16(Audio76171 audio76171, AudioItem audioitem) {
        owner = audio76171;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onStatusMessage(String message, int i) {
        if (i == -3 || i == -1)
            owner.lastBadHtml = message;
    }
}
