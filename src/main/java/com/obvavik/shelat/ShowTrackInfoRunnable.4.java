/*
 * Runnable that swaps the progress dialog for the track-info dialog on the given Audio161507. The
 * title and description come from the AudioItem alone, and the artist, album, year and shoutcast
 * text are cleared.
 */
package com.obvavik.shelat;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio161507 activity;
	final AudioItem item;


	ShowTrackInfoRunnable(final Audio161507 _activity,
			final AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}


	@Override
	public final void run()
	{
		// Dialog 3 shows progress, dialog 2 shows the track info
		activity.removeDialog(3);
		activity.sendTrackInfoIntent();
		activity.monitorTrackInfo();

		activity.titleText = item.title;
		activity.artistText = "";
		activity.albumText = "";
		activity.yearText = "";
		activity.shoutcastText = "";
		activity.descriptionText = item.description;

		activity.updateMenuItems();

		// The flag is set before showDialog, as the last step of the update.
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
