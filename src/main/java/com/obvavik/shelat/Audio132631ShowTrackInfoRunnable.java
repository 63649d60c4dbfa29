/*
 * Closes progress dialog 3 on the given Audio132631 screen, ends its pending request, fills the
 * track info fields from the item alone, then opens dialog 2.
 */
package com.obvavik.shelat;

/**
 * Shows dialog 2 with only title and description; every other field is blank.
 */
final class Audio132631ShowTrackInfoRunnable implements Runnable {
	final Audio132631 audio;
	final AudioItem item;
	
	Audio132631ShowTrackInfoRunnable(Audio132631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		// Both are cleared before dialog 2 opens, so the screen no longer records a request as
		// pending.
		audio.currentTask = null;
		audio.pendingItem = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// The newly shown item starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.showDialog(2);						
	}
}
