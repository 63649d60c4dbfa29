package com.obvavik.shelat;

final class Audio137077TrackDownloadListener implements Downloader.DownloadListener {
    final Audio137077 this$0;
    final AudioItem val$item;

    Audio137077TrackDownloadListener(Audio137077 paramAudio137077, AudioItem paramAudioItem) {
        this.this$0 = paramAudio137077;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 paramDownloadResult) {
        // Hands the result back to the owning Audio137077 together with the item captured for this
        // download.
        this.this$0.showTrackInfo(this.val$item, paramDownloadResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only failure codes -3 and -1 keep the message text. Other codes are ignored here.
        if ((paramInt == -3) || (paramInt == -1))
            this.this$0.lastFailureHtml = paramString;
    }
}
