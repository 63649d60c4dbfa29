/*
 * Receives fetched track info for one item, removes dialog 3 and fills the shared track-info
 * fields of Audio111537 before showing dialog 2. Title and description always come from the item.
 * Here prepareTrackInfoDialog runs after refreshTrackInfo, the reverse of ShowTrackInfoRunnable.
 */
package com.obvavik.shelat;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	private final Audio111537 audio;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(Audio111537 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		
		audio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blank rather than left
		// from an earlier track.
		if (track_info != null) {
			audio.trackInfoArtist = track_info.artist;
			audio.trackInfoAlbum = track_info.album;
			audio.trackInfoYear = track_info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

}
