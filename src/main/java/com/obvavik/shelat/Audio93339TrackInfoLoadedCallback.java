package com.obvavik.shelat;

final class Audio93339TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio93339 activity;
	final AudioItem item;

	Audio93339TrackInfoLoadedCallback(Audio93339 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Title and url always come from the item. Null track info leaves artist, album and genre
    // blank. trackInfoShowing is set before dialog 2 is shown.
    activity.removeDialog(3);
    activity.currentTask = null;
    activity.pendingItem = null;
    activity.trackTitle = item.title;
    if (info != null)
    {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackYear = info.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.trackInfoShowing = true;
    activity.showDialog(2);
  }
}
