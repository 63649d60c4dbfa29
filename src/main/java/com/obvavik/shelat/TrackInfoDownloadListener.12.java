/*
 * Download listener for one AudioItem: a finished download is passed with that item to the owner's
 * access$3300, and messages are kept only for the codes tested in onStatus.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio96553 owner;
    final AudioItem audioItem;

    TrackInfoDownloadListener(Audio96553 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult pDownloadResult) {
        Audio96553.access$3300(owner, audioItem, pDownloadResult);
    }

    @Override
    public final void onStatus(String errorMessage, int vpResultCode) {
        // Only codes -3 and -1 overwrite downloadMessage; every other code is ignored.
        if (vpResultCode == -3 || vpResultCode == -1) {
            owner.downloadMessage = errorMessage;
        }
    }
    
}
