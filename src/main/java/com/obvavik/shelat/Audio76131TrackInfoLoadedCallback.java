package com.obvavik.shelat;

final class Audio76131TrackInfoLoadedCallback implements TrackInfoCallback {
	Audio76131TrackInfoLoadedCallback(Audio76131 activity, AudioItem item) {
		this.activity = activity;
		
		this.item = item;
	}

	final Audio76131 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		activity.removeDialog(3);
		
		activity.currentTask = null;
		activity.pendingItem = null;
		
		activity.trackInfoTitle = item.title;

		// A null info clears artist, album and year to empty strings, so values from an
		// earlier item are not shown.
		if (info != null) {
			
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
			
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
