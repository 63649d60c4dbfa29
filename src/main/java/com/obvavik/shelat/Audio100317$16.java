/*
 * Relays one track's download events to the owner: a finished result goes to showTrackInfo with
 * that track, and some status messages are kept.
 */
package com.obvavik.shelat;

final class Audio100317$16 implements Downloader.DownloadListener {
	final Audio100317 owner;
	final AudioItem item;
    Audio100317$16(Audio100317 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(DownloadResult result) {
    	owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onDownloadStatus(String message, int code) {
        // Only codes -3 and -1 overwrite lastBadHtml; messages with other codes are dropped.
        if ((code == -3) || (code == -1)) {
        	owner.lastBadHtml = message;
        }
    }
};
