/*
 * Fills the activity's track-info fields for one audio item. Title and description come from the
 * item; artist, album and year come from the result, or are blanked when it is null. Dialog 3 is
 * removed first and dialog 2 shown last, after the list refresh.
 */
package com.obvavik.shelat;

final class Audio94219$17 implements TrackInfoCallback {

	Audio94219$17(final Audio94219 activity, final AudioItem audioItem) {
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.refreshList();

		activity.showDialog(2);
	}


	final Audio94219 activity;
	final AudioItem audioItem;
}
