/*
 * Shows track info for an item without fetched details: it sets the title and description from the
 * item, blanks artist, album, year and shoutcast, and shows dialog 2 after removing dialog 3.
 */
package com.obvavik.shelat;

/**
 * Runnable used to display track information.
 */
final class ShowTrackInfoTask implements Runnable {

	ShowTrackInfoTask(Audio98696 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	public final void run() {
		owner.removeDialog(3);
		owner.queryShoutcast();
		owner.disableControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog (2);
	}
	
	private final Audio98696 owner;
	private final AudioItem item;
}
