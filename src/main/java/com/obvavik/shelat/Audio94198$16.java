/*
 * Download listener for a single track item: a completed download is passed to the activity's
 * track-info display, and for error codes -3 or -1 the message is kept on the activity.
 */
package com.obvavik.shelat;

final class Audio94198$16 implements Downloader.DownloadListener {
    final Audio94198 activity;
    final AudioItem item;

    Audio94198$16(Audio94198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadError(String errMsg, int responseCode) {
        // Other response codes are ignored and leave lastErrorHtml as it was.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastErrorHtml = errMsg;
        }
    }
}
