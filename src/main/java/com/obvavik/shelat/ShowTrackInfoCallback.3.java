/*
 * Copies the item's title and description and, when info is non-null, its artist, album and year
 * into the owner's track-info fields, using empty strings otherwise. It then builds the text,
 * disables controls and shows dialog 2 after removing dialog 3.
 */
package com.obvavik.shelat;

/**
 * Callback that displays the track information once it has been retrieved.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {

	ShowTrackInfoCallback(Audio98696 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}
	
	public final void onTrackInfo (TrackInfo info) {
		owner.removeDialog (3);
		owner.queryShoutcast();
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
		// Called only after every trackInfo field above has been assigned.
		owner.fillTrackInfoText();
		owner.showingTrackInfo = true;
		owner.disableControls();
		owner.showDialog (2);
	}
	
	private final Audio98696 owner;
	private final AudioItem item;
}
