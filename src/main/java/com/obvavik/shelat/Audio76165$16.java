/*
 * Passes loaded track info for one item to the activity, and keeps the returned HTML in
 * lastBadHtml on error codes -3 or -1.
 */
package com.obvavik.shelat;

final class Audio76165$16
implements StreamInfoTask2.DownloadListener {
    final AudioItem item;
    final Audio76165 activity;

    Audio76165$16(Audio76165 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onTrackError(String html, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
