/*
 * Passes a track-info download result to the Audio119257 screen: success shows the info for the
 * item, while failure codes -3 and -1 keep the returned HTML in lastBadHtml and other codes are
 * ignored.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio119257 audio;
    final AudioItem item;

    TrackInfoDownloadListener(final Audio119257 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailure(String htmlContent, int code) {
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = htmlContent;
                break;
        }
    }
}
