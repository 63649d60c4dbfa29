package com.obvavik.shelat;

/**
 * Fills the track info fields from loaded metadata and shows dialog 2; null metadata leaves
 * artist, album and year empty.
 */
final class TrackInfoLoadedCallback implements TrackMetadataListener {
	final Audio132631 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio132631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		audio.removeDialog(3);
				
		// Reset before the fields are filled so values from a previous track do not carry over.
		Audio132631.resetTrackInfo(audio);
		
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
		
		Audio132631.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		// Views are refreshed after the fields are set and before the dialog is shown.
		Audio132631.updateTrackInfoViews(audio);
		
		audio.showDialog(2);
	}
}
