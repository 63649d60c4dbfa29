/*
 * Download callback for one audio item: track info goes to showTrackInfo, and an error with code
 * -3 or -1 keeps its message string in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio132629$16 implements StreamInfoTask2.DownloadListener {
    final Audio132629 audio;
    final AudioItem item;

    Audio132629$16(Audio132629 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        audio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
