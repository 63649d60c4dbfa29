/*
 * Handles a track-info lookup result: it clears the activity's pending task and item, fills the
 * track fields from the item and the lookup, resets scrolling and shows dialog 2 in place of
 * dialog 3.
 */
package com.obvavik.shelat;

final class Audio141430TrackInfoCallback implements TrackInfoCallback {
	Audio141430TrackInfoCallback(Audio141430 activity,
			final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	final Audio141430 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;

		activity.trackTitle = item.title;

		// A null result sets artist, album and year to empty strings rather than null.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
