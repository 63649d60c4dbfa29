/*
 * Fills the Audio132631 track-info fields for one item when its lookup finishes, then shows dialog
 * 2. When the lookup returns no result, the artist, album and year fields are set to empty
 * strings.
 */
package com.obvavik.shelat;

final class Audio132631TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio132631 audio;
	final AudioItem item;
	
	Audio132631TrackInfoLoadedCallback(Audio132631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
				
		// The finished request is cleared before the fields are filled.
		audio.currentTask = null;
		audio.pendingItem = null;
		
		// The title and description always come from the item.
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
