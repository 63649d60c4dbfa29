/*
 * Passes one audio item's stream-info download result back to its Audio129280: track info is shown
 * for that item, and on fail codes -3 or -1 the returned HTML is kept in lastHtml.
 */
package com.obvavik.shelat;

final class Audio129280$16 implements StreamInfoTask2.DownloadListener {

    Audio129280$16(Audio129280 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailure(String html, int failCode) {

        if (failCode == -3 || failCode == -1) {
            audio.lastHtml = html;
        }
    }

    private final Audio129280 audio;
    private final AudioItem item;
}
