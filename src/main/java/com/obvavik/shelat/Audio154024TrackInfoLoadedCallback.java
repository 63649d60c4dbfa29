/*
 * Takes fetched track info for one item, clears the activity's pending task and item, copies the
 * info into its track fields, then removes dialog 3 and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio154024TrackInfoLoadedCallback implements TrackInfoCallback {
	Audio154024TrackInfoLoadedCallback(Audio154024 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	final Audio154024 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		// A null trackInfo still leads to dialog 2, with artist, album and year left empty.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
