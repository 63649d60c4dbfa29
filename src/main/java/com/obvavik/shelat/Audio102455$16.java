/*
 * Download listener for one audio item: on success it passes the item and its track info to the
 * activity, and on error codes -3 or -1 it stores the error text in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio102455$16 implements StreamInfoTask2.DownloadListener {

    final Audio102455 activity;
    final AudioItem item;

    Audio102455$16(Audio102455 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        activity.onTrackInfoDownloaded(item, trackInfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
