/*
 * Runnable for an item whose details could not be read: it clears the pending fetch on the
 * activity, shows the item's own title and description with the other fields blank, and opens
 * dialog 2.
 */
package com.obvavik.shelat;

final class Audio93339NoTrackInfoRunnable implements Runnable
{
	final Audio93339 activity;
	final AudioItem item;

	Audio93339NoTrackInfoRunnable(Audio93339 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
  @Override
  public final void run()
  {
    // Same as the no-info case of onTrackInfo.
    activity.removeDialog(3);
    activity.currentTask = null;
    activity.pendingItem = null;
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    // A new item opens scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.trackInfoShowing = true;
    activity.showDialog(2);
  }
}
