/*
 * Forwards the outcome of a track info download to its owning Audio96547. On success it shows the
 * info for the given item. Error types -3 and -1 store the returned html in the owner's
 * lastBadHtml, and all other error types are ignored.
 */
package com.obvavik.shelat;

// listener for the track info download
final class Audio96547$16 implements TrackInfoDownloader.DownloadListener {

    final Audio96547 owner;
    final AudioItem item;

    Audio96547$16(Audio96547 paramAudio96547,
                      AudioItem paramPlaylistItem) {
        owner = paramAudio96547;
        item = paramPlaylistItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
};
