/*
 * Fills the activity's track-info fields from the audio item alone, leaving artist, album, year
 * and shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.obvavik.shelat;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audio76136 activity;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio76136 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
