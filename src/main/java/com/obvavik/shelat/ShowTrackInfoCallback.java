/*
 * Callback that, once track info arrives, closes dialog 3, clears earlier info and fills the
 * activity's track-info fields, then shows dialog 2. Title and description come from the item;
 * artist, album and year come from the received info, or are empty when none arrived.
 */
package com.obvavik.shelat;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	final Audio76138 activity;
	final AudioItem item;

	ShowTrackInfoCallback(Audio76138 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo receivedTrackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (receivedTrackInfo != null) {
			activity.trackInfoArtist = receivedTrackInfo.artist;
			activity.trackInfoAlbum = receivedTrackInfo.album;
			activity.trackInfoYear = receivedTrackInfo.year;
		} else {
			// A null result still shows the dialog, with only title and description filled.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoView();
		activity.showDialog(2);
	}
}
