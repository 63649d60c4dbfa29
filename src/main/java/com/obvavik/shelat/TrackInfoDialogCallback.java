/*
 * Fills the activity's track info from the item's title and description plus the received info,
 * then swaps dialog 3 for dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio102430 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Audio102430 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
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
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoLayout();
		activity.showDialog(2);
	}
}
