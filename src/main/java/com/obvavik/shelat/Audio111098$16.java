/*
 * Download listener bound to one item: a finished download's result goes to showTrackInfo for that
 * item, and response bodies are kept in lastBadHtml only when the response code is -3 or -1.
 */
package com.obvavik.shelat;

final class Audio111098$16 implements Downloader.DownloadListener {
    final Audio111098 audio;
    final AudioItem item;

    Audio111098$16(Audio111098 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
