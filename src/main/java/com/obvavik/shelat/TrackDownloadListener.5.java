package com.obvavik.shelat;

final class TrackDownloadListener implements DownloadListener {

    final Audio153899 audio;
    final AudioItem item;

    TrackDownloadListener(final Audio153899 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(final String url, final int statusCode) {
        // Only codes -3 and -1 record the url in lastBadHtml; other failure codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
        }
    }

}
