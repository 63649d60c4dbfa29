/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast empty. Unlike ShowTrackInfoCallback it prepares the view
 * before setting the fields.
 */
package com.obvavik.shelat;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio76138 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio76138 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
