/*
 * Shows the track-info dialog for an item without downloaded details. It dismisses dialog 3, stops
 * the progress timer, resets the wake lock, fills title and description from the item with the
 * other fields empty, refreshes the view and shows dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoFallbackTask implements Runnable {
	
	final Audio93302 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio93302 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelProgressUpdateTimer();

		owner.resetWakeLock();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

}
