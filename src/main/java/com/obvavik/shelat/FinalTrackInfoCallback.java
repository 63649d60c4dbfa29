/*
 * Handles one item's track-info result: it clears the screen's task and pending item, fills the
 * screen's track-info fields from the item and the result, resets the scroll and shows dialog 2.
 */
package com.obvavik.shelat;

final class FinalTrackInfoCallback
implements TrackInfoCallback
{
final Audio107513 activity;
final AudioItem item;

FinalTrackInfoCallback(Audio107513 activity, AudioItem item)
{
  this.activity = activity;
  this.item = item;
}

@Override
public void onTrackInfo(TrackInfo info)
{
  activity.removeDialog(3);
  activity.trackInfoTask = null;
  activity.pendingItem = null;
  activity.trackInfoTitle = this.item.title;
  // A null result still shows the dialog, with artist, album and year left blank.
  if (info != null) {
    activity.trackInfoArtist = info.artist;
    activity.trackInfoAlbum = info.album;
    activity.trackInfoYear = info.year;
  } else {
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
  }
  activity.trackInfoShoutcast = "";
  activity.trackInfoDescription = this.item.description;
  activity.trackInfoScrollY = 0;
  activity.showingTrackInfo = true;
  activity.showDialog(2);
}
}
