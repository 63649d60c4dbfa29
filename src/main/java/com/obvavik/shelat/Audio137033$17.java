/*
 * Fills the owner's track-info fields from a lookup result for the captured item, then closes
 * dialog 3 and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio137033$17 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		owner.removeDialog(3);
		Audio137033.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and details rather than leaving earlier values in
		// place.
		if (track_info != null) {
			owner.trackInfoArtist = track_info.artist;
			owner.trackInfoAlbum = track_info.album;
			owner.trackInfoDetails = track_info.details;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoDetails = "";
		}
		// Cleared whichever branch ran.
		owner.trackInfoComment = "";
		owner.trackInfoLink = item.link;
		Audio137033.access$5100(owner);
		owner.trackInfoShown = true;
		Audio137033.access$5500(owner);
		owner.showDialog(2);
	}

	Audio137033$17(
			Audio137033 audio137033,
			AudioItem item) {
		owner = audio137033;
		this.item = item;
	}

	final Audio137033 owner;
	final AudioItem item;
}
