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
    public final void onError(String url, int code)
    {
        // Only these two codes keep the url. Errors with any other code are ignored.
        if(code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
        {
            audio.lastHtml = url;
        }
    }
}
