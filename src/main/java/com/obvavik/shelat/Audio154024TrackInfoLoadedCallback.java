package com.obvavik.shelat;

final class Audio154024TrackInfoLoadedCallback implements TrackInfoCallback {
	Audio154024TrackInfoLoadedCallback(Audio154024 audio154024, AudioItem audioitem) {
		super();
		this$0 = audio154024;
		val$item = audioitem;
	}

	final Audio154024 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.pendingItem = null;
		this$0.trackTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.year;
		} else {
			// Without track info, artist, album and genre become empty strings.
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$item.description;
		this$0.trackInfoScrollY = 0;
		// Set after every track field is filled, so anything reading it sees complete values.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
