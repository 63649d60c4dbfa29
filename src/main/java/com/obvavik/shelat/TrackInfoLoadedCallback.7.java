/*
 * Callback that, once track info arrives, closes the progress dialog, fills the activity's text
 * fields from the item and the TrackInfo, starts monitoring, and shows the track-info dialog.
 */
package com.obvavik.shelat;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio161507 activity;
	final AudioItem item;


	TrackInfoLoadedCallback(final Audio161507 _activity,
			final AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}


	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		// Dialog 3 shows progress, dialog 2 shows the track info
		activity.removeDialog(3);
		activity.sendTrackInfoIntent();
		activity.titleText = item.title;
		// A null TrackInfo still opens the dialog, with the artist, album and year left empty
		// instead of failing.
		if(trackInfo != null)
		{
			activity.artistText = trackInfo.artist;
			activity.albumText = trackInfo.album;
			activity.yearText = trackInfo.year;
		}
		else
		{
			activity.artistText = "";
			activity.albumText = "";
			activity.yearText = "";
		}
		activity.shoutcastText = "";
		activity.descriptionText = item.description;

		activity.updateMenuItems();

		activity.trackInfoShowing = true;
		activity.monitorTrackInfo();

		activity.showDialog(2);
	}
}
