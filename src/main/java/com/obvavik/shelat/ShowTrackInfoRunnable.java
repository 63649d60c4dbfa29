/*
 * Shows track info built from the item alone: dialog 3 is removed, the activity's fields are
 * filled, and dialog 2 opens.
 */
package com.obvavik.shelat;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio102430 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio102430 activity, AudioItem item) {
		this.activity = activity; 
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.refreshTrackInfoLayout();
		activity.trackInfoTitle = item.title;
		// Only title and description come from the item; artist, album, year and shoutcast are
		// blanked.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
