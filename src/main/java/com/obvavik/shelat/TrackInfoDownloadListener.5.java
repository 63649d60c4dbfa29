/*
 * Forwards a finished download and its AudioItem to owner.showTrackInfo. On error it stores the
 * error text in owner.lastHtml, but only for codes -3 and -1. For any other code it does nothing,
 * so no dialog change follows.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener implements
        Downloader.DownloadListener {

    final Audio150727 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio150727 enclosing,
                              AudioItem initItem) {
        owner = enclosing;
        item = initItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int exception) {
        // only these two error codes keep the returned text
        if (exception == -3 ||
                exception == -1) {
            owner.lastHtml = error;
        }
    }
}
