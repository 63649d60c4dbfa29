/*
 * Listens for one download on behalf of an Audio93735 activity: result text arrives with error
 * code -3 or -1 and is saved to lastHtml, and track info is passed to showTrackInfo for the
 * captured item.
 */
package com.obvavik.shelat;

final class Audio93735$16 implements Downloader.DownloadListener {
    final Audio93735 this$0;
    final AudioItem val$audioItem;

    Audio93735$16(Audio93735 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onDownloadResult(String result, int error) {
        if (error == -3 || error == -1) {
            this.this$0.lastHtml = result;
        }
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$audioItem, trackInfo);
    }
}
