package com.obvavik.shelat;

/**
 * Shows dialog 2 with only title and description; every other field is blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio132631 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio132631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Audio132631.resetTrackInfo(audio);
		// Here the views refresh right after the reset, before the new title and description are
		// assigned.
		Audio132631.updateTrackInfoViews(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio132631.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);						
	}
}
