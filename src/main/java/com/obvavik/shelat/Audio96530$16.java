/*
 * Listens for a download for one AudioItem, passes the result to Audio96530.showTrackInfo and
 * stores some status messages as the activity's error message.
 */
package com.obvavik.shelat;

final class Audio96530$16 implements Downloader.DownloadListener {
    final Audio96530 this$0;

    final AudioItem item;

    Audio96530$16(Audio96530 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this.this$0.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatusChanged(String message, int code) {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if (code == -3 || code == -1)
            this.this$0.errorMessage = message;
    }
}
