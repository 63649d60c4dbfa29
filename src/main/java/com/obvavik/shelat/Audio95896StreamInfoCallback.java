package com.obvavik.shelat;

final class Audio95896StreamInfoCallback implements Downloader.DownloadListener {

    final Audio95896 audio;
    final AudioItem item;

    Audio95896StreamInfoCallback(final Audio95896 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorText, int stage)
    {
        // Only these two stages keep the error text. Errors at any other stage are ignored.
        if(stage == -3 || stage == -1)
        {
            audio.lastHtml = errorText;
        }
    }
}
