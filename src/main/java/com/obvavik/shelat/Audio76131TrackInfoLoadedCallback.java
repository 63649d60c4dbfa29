package com.obvavik.shelat;

final class Audio76131TrackInfoLoadedCallback implements TrackInfoCallback {
	Audio76131TrackInfoLoadedCallback(Audio76131 audio1, AudioItem item0) {
		this.activity = audio1;
		
		this.item = item0;
	}

	final Audio76131 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo1) {
		
		activity.removeDialog(3);
		
		activity.currentTask = null;
		activity.pendingItem = null;
		
		activity.trackInfoTitle = item.title;

		// A null trackInfo clears artist, album and year to empty strings, so values from an
		// earlier item are not shown.
		if (trackInfo1 != null) {
			
			activity.trackInfoArtist = trackInfo1.artist;
			activity.trackInfoAlbum = trackInfo1.album;
			activity.trackInfoYear = trackInfo1.year;
			
		} else {

			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";				
			activity.trackInfoYear = "";	
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;	
		
		activity.showingTrackInfo = true;						

		// All fields are filled before showDialog(2) runs.
				
		activity.showDialog(2);
	}
}
