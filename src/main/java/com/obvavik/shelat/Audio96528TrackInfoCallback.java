/*
 * Takes a track-info result for one audio item, clears the owner's pending lookup, copies the
 * item's title and description and the result's artist, album and year into the owner, then
 * refreshes the options menu and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio96528TrackInfoCallback implements TrackInfoCallback {
	final Audio96528 owner;
	final AudioItem item;
	
	Audio96528TrackInfoCallback(final Audio96528 audio, final AudioItem audio_item) {
		owner = audio;
		item = audio_item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		
		owner.trackInfoTitle = item.title;
		
		if (info != null) { 
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.supportInvalidateOptionsMenu();
		owner.showDialog(2);		
	}
}
