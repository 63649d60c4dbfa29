/*
 * Download listener tied to one activity and audio item: on completion it plays the downloaded
 * file for that item, and for error codes -3 or -1 it keeps the response text in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio95365$16 implements Downloader.DownloadListener {
    final Audio95365 activity;
    final AudioItem item;

    Audio95365$16(Audio95365 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(String response, int code) {
        if((code == -3) || (code == -1)) {
            this.activity.lastBadHtml = response;
        }
    }

    @Override
    public void onComplete(DownloadResult result) {
        this.activity.playFromDownloadedFile(this.item, result);
    }
}
