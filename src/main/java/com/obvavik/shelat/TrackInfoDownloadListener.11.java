/*
 * Listener that passes downloaded info together with its item back to the owner, and on error
 * records the url in failedTrackInfoUrl.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    final AudioItem item;
    final Audio95899 this$0;

    TrackInfoDownloadListener(Audio95899 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void trackInfoDownloaded(TrackInfo2 trackInfo) {
        Audio95899.access$3300(this$0, item, trackInfo);
    }

    @Override
    public final void trackInfoError(String url, int result) {
        // Only result codes -1 and -3 record the url; any other code leaves failedTrackInfoUrl
        // unchanged.
        if ((result == -1) || (result == -3)) {
            this$0.failedTrackInfoUrl = url;
        }
    }
}
