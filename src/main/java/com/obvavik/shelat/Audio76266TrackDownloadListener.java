/*
 * Acts for the Audio76266 activity while one item's track info downloads: a success goes to
 * showTrackInfo, and only two error codes are recorded.
 */
package com.obvavik.shelat;

final class Audio76266TrackDownloadListener implements Downloader.DownloadListener {
    final Audio76266 activity;
    final AudioItem item;
    
    Audio76266TrackDownloadListener(final Audio76266 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the url. All other error codes are ignored.
        if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
            // Overwrites any earlier value, so the activity keeps only the URL of the most recent
            // such failure.
            this.activity.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onDownloaded(final TrackInfo2 info) {
        this.activity.showTrackInfo(this.item, info);
    }
}
