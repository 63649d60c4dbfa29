package com.obvavik.shelat;

//Show the track info dialog with only the item's own fields
final class TrackInfoFromID3Task implements Runnable
{
	final Audio107513 activity;
	final AudioItem item;

	TrackInfoFromID3Task(Audio107513 activity, AudioItem i)
	{
		this.activity = activity;
		this.item = i;
	}

	@Override
	public void run()
	{
		// Shows only the item's own title and URL; the other fields are blanked because there is
		// no lookup.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.hideTrackInfoProgress();
		activity.infoTitle = this.item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoUrl = this.item.url;
		activity.applyTrackInfoFields();
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
