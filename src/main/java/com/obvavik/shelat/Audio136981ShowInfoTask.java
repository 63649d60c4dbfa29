/*
 * A Runnable that closes dialog 3, clears the owner's pending task and item, and fills the
 * track-info fields from the item's title and description with the other fields blank. It then
 * resets the scroll and opens dialog 2.
 */
package com.obvavik.shelat;

final class Audio136981ShowInfoTask implements Runnable {
	final Audio136981 owner;
	final AudioItem item;
	
	Audio136981ShowInfoTask(Audio136981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
