/*
 * Relays a stream status lookup to the screen. A result goes to showTrackInfo, and an error code
 * marking the url as lacking a status page records that url in lastHtml.
 */
package com.obvavik.shelat;

final class TrackLoadCallbackHandler implements Downloader.DownloadListener {
    final Audio89685 audio;
    private final AudioItem item;

    TrackLoadCallbackHandler(Audio89685 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 info) {
        // After an error, StreamInfoTask2 also calls this with TrackInfo2.empty().
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url; other codes leave lastHtml
        // unchanged.
        boolean determinate = (code == StreamInfoTask2.NO_STATUS_PAGE) || (code == StreamInfoTask2.BAD_HTML);
        if (determinate) {
            audio.lastHtml = url;
        }
    }
}
