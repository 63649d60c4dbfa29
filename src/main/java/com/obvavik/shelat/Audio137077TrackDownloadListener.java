/*
 * Hands a finished track download for one AudioItem to the activity's showTrackInfo. On failure it
 * stores the failing url in lastFailureHtml.
 */
package com.obvavik.shelat;

final class Audio137077TrackDownloadListener implements Downloader.DownloadListener {
    final Audio137077 activity;
    final AudioItem item;

    Audio137077TrackDownloadListener(Audio137077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 info) {
        // The item captured at construction pairs the downloaded info with the track it was
        // requested for.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only failure codes -3 and -1 keep the url. Other codes are ignored here.
        if ((code == StreamInfoTask2.NO_STATUS_PAGE) || (code == StreamInfoTask2.BAD_HTML))
            this.activity.lastFailureHtml = url;
    }
}
