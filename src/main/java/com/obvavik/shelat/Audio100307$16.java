/*
 * Relays one track's download events to the owner: a finished result goes to showTrackInfo with
 * that track, and some status messages are kept.
 */
package com.obvavik.shelat;

final class Audio100307$16 implements Downloader.DownloadListener {
	final Audio100307 owner;
	final AudioItem item;
    Audio100307$16(Audio100307 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(DownloadResult result) {
    	owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onDownloadStatus(String message, int code) {
        // Only codes -3 and -1 overwrite lastUrl; messages with other codes are dropped.
        if ((code == -3) || (code == -1)) {
        	owner.lastUrl = message;
        }
    }
};
