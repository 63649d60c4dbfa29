/*
 * Receives the tags read for one item and loads them, with the item's title and description, into
 * the activity's track-info fields before removing dialog 3 and showing dialog 2; the finished
 * task and pending item are dropped.
 */
package com.obvavik.shelat;

final class TrackInfoTaskCallback
  implements TrackInfoCallback
{
  final Audio132625 activity;
  final AudioItem item;

  TrackInfoTaskCallback(Audio132625 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
