/*
 * Shows the track-info dialog for an item once its track info arrives. It dismisses dialog 3,
 * stops the progress timer, fills the owner's trackInfo fields from the item and from the
 * TrackInfo when one is given, refreshes the view, resets the wake lock and shows dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoCallbackLoaded implements TrackInfoCallback {
	
	final Audio93302 owner;
	final AudioItem item;
	
	TrackInfoCallbackLoaded(Audio93302 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelProgressUpdateTimer();

		owner.trackInfoTitle = item.title;
		// With no TrackInfo, artist, album and year are blanked so no earlier track's values
		// remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;

		owner.resetWakeLock();

		owner.showDialog(2);
	}
	
}
