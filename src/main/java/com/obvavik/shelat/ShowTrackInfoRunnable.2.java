/*
 * Fills the shared track-info fields of Audio111537 for an item that has only a title and
 * description, blanking artist, album, year and shoutcast. It removes dialog 3 first, then shows
 * dialog 2 once the fields are refreshed.
 */
package com.obvavik.shelat;

final class ShowTrackInfoRunnable implements Runnable {
	
	private final Audio111537 audio;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio111537 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
