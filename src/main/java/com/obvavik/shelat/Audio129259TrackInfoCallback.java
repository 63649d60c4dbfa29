/*
 * Delivers a finished track-info lookup for one item to its Audio129259 owner. It removes dialog
 * id 3 and clears the owner's pending task and item. It copies the item's title and description,
 * plus the result's artist, album and year (empty strings when the result is null), then shows
 * dialog id 2.
 */
package com.obvavik.shelat;

final class Audio129259TrackInfoCallback implements TrackInfoCallback {
	
	final Audio129259 owner;
	final AudioItem item;
	
	Audio129259TrackInfoCallback(final Audio129259 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
