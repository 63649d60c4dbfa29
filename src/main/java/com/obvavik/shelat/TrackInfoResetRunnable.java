/*
 * Runnable that removes dialog 3, clears the owner's current task and pending item, and fills the
 * track-info fields from the item's title and description only. The other fields are emptied and
 * scroll is reset to the top, then dialog 2 is shown.
 */
package com.obvavik.shelat;

final class TrackInfoResetRunnable implements Runnable {
	
	final Audio129259 owner;
	final AudioItem item;
	
	TrackInfoResetRunnable(final Audio129259 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
