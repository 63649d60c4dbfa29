/*
 * Relays a stream status download for one item back to the activity: a result goes to
 * showTrackInfo together with that item, while some error statuses record the failing URL in the
 * activity's lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio153924TrackDownloadListener implements Downloader.DownloadListener {
    final Audio153924 audio;
    final AudioItem item;

    Audio153924TrackDownloadListener(Audio153924 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only status codes -3 and -1 store the url; any other code leaves
        // lastBadHtml unchanged.
        if (status == StreamInfoTask2.NO_STATUS_PAGE || status == StreamInfoTask2.BAD_HTML)
            audio.lastBadHtml = url;
    }
}
