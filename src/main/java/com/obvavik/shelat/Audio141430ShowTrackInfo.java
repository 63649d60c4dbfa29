package com.obvavik.shelat;

final class Audio141430ShowTrackInfo implements Runnable {
	Audio141430ShowTrackInfo(Audio141430 activity,
			final AudioItem track) {
		super();
		this.activity = activity;
		this.track = track;
	}

	final Audio141430 activity;
	final AudioItem track;

	/**
	 * This runs without a lookup, so artist, album and year are always blank. updateShoutcastInfo
	 * runs before the fields are set.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.updateTrackInfo();
		activity.updateShoutcastInfo();
		activity.trackTitle = track.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = track.description;
		activity.formatTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
