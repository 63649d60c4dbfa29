/*
 * Fills the activity's track-info fields from the item alone, leaving the shoutcast text blank as
 * well, clears the pending task and item, resets scrolling, then removes dialog 3 and shows dialog
 * 2.
 */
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
	 * This runs without a lookup, so artist, album and year are always blank.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackTitle = track.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
