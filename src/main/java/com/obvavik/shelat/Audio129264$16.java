/*
 * Routes the outcome of a download for one audio item back to the owning Audio129264 instance.
 */
package com.obvavik.shelat;

final class Audio129264$16 implements Downloader.DownloadListener {
    final Audio129264 this$0;
    final AudioItem val$audioItem;

    Audio129264$16(Audio129264 audio129264, AudioItem audioitem) {
        this$0 = audio129264;
        val$audioItem = audioitem;
    }

    @Override
    public final void onDownloadError(String result, int httpStatusCode) {
        // Only codes -3 and -1 keep the result text in lastBadHtml; other error codes are dropped
        // silently.
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            this$0.lastBadHtml = result;
        }
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        this$0.showTrackInfo(val$audioItem, result);
    }
}
