/*
 * Hands loaded track info with its item to the activity's showTrackInfo, and on error codes -3 or
 * -1 keeps the returned page in lastBadHtml.
 */
package com.obvavik.shelat;

final class TrackLoadCallback implements StreamInfoTask2.DownloadListener {
	final AudioItem item;
	final Audio166939 activity; 
	
    TrackLoadCallback(Audio166939 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
	public final void onTrackInfoLoaded(TrackInfo2 result) {
    	activity.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String html, int messageId) {
		// Any other code leaves lastBadHtml unchanged.
		switch(messageId) {
		case -3:
			// Fall through to the next case
		case -1:
			// Keep the returned page
			activity.lastBadHtml = html;
			break;
		}
	}
};
