/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and the shoutcast field, as the path taken when no track details are available.
 */
package com.obvavik.shelat;

final class TrackInfoFallbackRunnable
	implements Runnable {
	final Audio119246 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio119246 activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void run() // Track Info
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Prepared before the fields are filled here, unlike the callback path, which prepares
		// after refreshing the views.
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
