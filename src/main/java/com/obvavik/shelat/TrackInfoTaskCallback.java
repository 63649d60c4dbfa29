package com.obvavik.shelat;

final class TrackInfoTaskCallback
  implements TrackInfoCallback
{
  final Audio132625 this$0;
  final AudioItem val$item;

  TrackInfoTaskCallback(Audio132625 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without track info, artist, album and year are blank, but title and description still come
    // from the item.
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
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
