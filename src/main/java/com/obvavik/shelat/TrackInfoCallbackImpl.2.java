/*
 * Fills the activity's track-info fields from received metadata plus the audio item, then replaces
 * dialog 3 with dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	private final Audio76136 activity;
	private final AudioItem item;

	@Override
	public void onTrackMetadata(TrackMetadata trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;

		// Null metadata leaves artist, album and year blank, so the dialog still shows the item's
		// title and description.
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
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	TrackInfoCallbackImpl(final Audio76136 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

}
