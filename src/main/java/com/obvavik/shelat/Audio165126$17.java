/*
 * Track-info callback that removes dialog 3, fills the activity's track-info fields from the item
 * and the returned info, and then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio165126$17
  implements TrackInfoCallback
{
  final Audio165126 activity;
  final AudioItem audioItem;

  Audio165126$17(Audio165126 activity, AudioItem item)
  {
    this.activity = activity;
    this.audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio165126.access$5300(this.activity);
    this.activity.trackInfoTitle = audioItem.title;
    // A null result sets artist, album and year to empty, so values from an earlier item are not
    // shown. Title and description always come from the item.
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
    this.activity.trackInfoDescription = audioItem.description;
    Audio165126.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio165126.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
