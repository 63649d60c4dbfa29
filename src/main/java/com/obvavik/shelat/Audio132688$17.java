package com.obvavik.shelat;

// Shows the track info dialog once the track info is available.
final class Audio132688$17 implements TrackInfoCallback {

	final Audio132688 owner;
	final AudioItem item;

	Audio132688$17(Audio132688 _audio, AudioItem item) {
		owner = _audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Close the "Loading track info" dialog and show the data in a new dialog.
		owner.removeDialog(3);
		owner.cancelTrackInfoTimeout();
		owner.infoTitle = item.title;
		// A null TrackInfo still shows the dialog. Artist, album and year are cleared so values
		// from a previous item never carry over.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		
		owner.updateTrackInfoIcon();
		
		owner.showingTrackInfo = true;

		owner.refreshTrackInfoViews();
		// Shown only after every field is set and the views are refreshed.
		owner.showDialog(2);
	}
	
}
