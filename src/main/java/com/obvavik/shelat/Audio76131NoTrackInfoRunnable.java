/*
 * Runnable that closes dialog 3, clears the activity's pending fetch, fills its track info fields
 * from the item alone and then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio76131NoTrackInfoRunnable implements Runnable {
	Audio76131NoTrackInfoRunnable(Audio76131 activity, AudioItem item) {
		this.activity = activity;
		
		this.item = item;
	}

	final Audio76131 activity;					
	final AudioItem item;
	
	@Override
	public final void run() {
		
		// This matches a null TrackInfo in Audio76131TrackInfoLoadedCallback.
		activity.removeDialog(3);
		
		activity.currentTask = null;
		activity.pendingItem = null;
		
		activity.trackInfoTitle = item.title;

		// Artist, album and year are blanked so values from an earlier item do not carry over.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";				
		activity.trackInfoYear = "";	

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;	
		
		activity.showingTrackInfo = true;						

		activity.showDialog(2);				
	}
}
