package com.obvavik.shelat;

//Show the track info dialog with only the item's own fields
final class TrackInfoFromID3Task implements Runnable
{
	final Audio107513 activity;
	final AudioItem item;

	TrackInfoFromID3Task(Audio107513 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run()
	{
		// Shows only the item's own title and description; the other fields are blanked because
		// there is no lookup.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
