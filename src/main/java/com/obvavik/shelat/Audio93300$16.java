/*
 * Download listener bound to one Audio93300 and one AudioItem; success shows the track info for
 * that item, and errors with attempts of -3 or -1 store the error text in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio93300$16 implements StreamInfoTask2.DownloadListener {
    private final AudioItem item;
    private final Audio93300 audio;

    Audio93300$16(Audio93300 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String error, int attempts) {
        if (attempts == -3 || attempts == -1)
            audio.lastBadHtml = error;
    }
}
