/*
 * Fills the activity's track-info fields from a TrackInfo result for one audio item and opens the
 * info dialog. Title and description always come from the item; artist, album and year come from
 * the result or are blank when it is null.
 */
package com.obvavik.shelat;

final class TrackInfoCallbackImpl
	implements TrackInfoCallback {
	final Audio119246 activity;
	final AudioItem item;

	TrackInfoCallbackImpl(Audio119246 activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	// Track Info
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown so both are not open at once.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if(trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// Prepared after the fields are set and views refreshed, just before showing.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
