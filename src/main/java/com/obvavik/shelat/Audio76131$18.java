package com.obvavik.shelat;

final class Audio76131$18 implements Runnable {
	Audio76131$18(Audio76131 audio1, AudioItem item0) {
		this.activity = audio1;
		
		this.item = item0;
	}

	final Audio76131 activity;					
	final AudioItem item;
	
	@Override
	public final void run() {
		
		// This matches a null TrackInfo in Audio76131$17, except that prepareTrackInfoDialog runs
		// before the fields are set.
		activity.removeDialog(3);
		
		Audio76131.finishTrackInfoRequest(activity);
		
		Audio76131.prepareTrackInfoDialog(activity);
		
		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";				
		activity.trackInfoYear = "";	

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio76131.updateTrackInfo(activity);	
		
		activity.showingTrackInfo = true;						

		activity.showDialog(2);				
	}
}
