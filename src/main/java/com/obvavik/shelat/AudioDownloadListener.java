/*
 * Listener that passes a finished download, with the item it was made for, straight to the owner's
 * showTrackInfo; an error shows nothing to the user.
 */
package com.obvavik.shelat;

final class AudioDownloadListener implements Downloader.DownloadListener {
    AudioDownloadListener(Audio102460 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio102460 owner;
    final AudioItem item;
    
    @Override
    public final void onDownloaded(TrackInfo2 result) {
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int error) {
    	// Only error codes -3 and -1 keep the url. Other failures are dropped.
    	if (error == StreamInfoTask2.NO_STATUS_PAGE || error == StreamInfoTask2.BAD_HTML) owner.lastBadHtml = url;
    }
    
}
