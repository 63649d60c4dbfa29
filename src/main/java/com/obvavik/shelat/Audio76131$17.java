package com.obvavik.shelat;

final class Audio76131$17 implements TrackInfoCallback {
	Audio76131$17(Audio76131 audio1, AudioItem item0) {
		this.activity = audio1;
		
		this.item = item0;
	}

	final Audio76131 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo1) {
		
		activity.removeDialog(3);
		
		Audio76131.finishTrackInfoRequest(activity);
		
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

		Audio76131.updateTrackInfo(activity);	
		
		activity.showingTrackInfo = true;						

		// All fields are filled before prepareTrackInfoDialog and showDialog(2) run.
		Audio76131.prepareTrackInfoDialog(activity);
				
		activity.showDialog(2);
	}
}
