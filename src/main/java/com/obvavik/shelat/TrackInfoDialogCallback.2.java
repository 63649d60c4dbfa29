package com.obvavik.shelat;

/**
 * Fills the owner's track info fields from the lookup result, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio96528 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Audio96528 audio, final AudioItem audio_item) {
		owner = audio;
		item = audio_item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.clearCancelableTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		if (info != null) { 
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// A null result blanks artist, album and year, so values from an earlier track do not
			// carry over.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.enableNextTrackInfoButton();

		owner.showingTrackInfo = true;
		owner.refreshOptionsMenu();
		owner.showDialog(2);		
	}
}
