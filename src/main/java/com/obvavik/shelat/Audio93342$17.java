/*
 * Track-info callback for one item: it removes dialog 3, ends the loading state, fills the
 * activity's track-info fields from the item and the result, and shows dialog 2. A null result
 * gives empty artist, album and year, and the shoutcast field is always cleared. The fields are
 * set before updateTrackInfoViews so the views read the new values.
 */
package com.obvavik.shelat;

final class Audio93342$17 implements TrackInfoCallback
{
  final Audio93342 this$0;
  final AudioItem val$item;

  Audio93342$17(Audio93342 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.dismissLoadingState();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
