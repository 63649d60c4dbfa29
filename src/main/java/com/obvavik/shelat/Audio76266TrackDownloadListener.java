package com.obvavik.shelat;

/**
 * Receives the download outcome for one item and passes a result on to showTrackInfo for that
 * item.
 */
final class Audio76266TrackDownloadListener implements Downloader.DownloadListener {
    final /* synthetic */ Audio76266 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio76266TrackDownloadListener(final Audio76266 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String response, final int code) {
        // Only codes -3 and -1 keep the response text. All other error codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
    
    @Override
    public final void onDownloaded(final TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }
}
