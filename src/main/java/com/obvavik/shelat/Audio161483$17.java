/*
 * Fills the owner's track-info fields from a TrackInfo lookup for one AudioItem, removes dialog 3,
 * and then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio161483$17
  implements TrackInfoCallback
{
  final Audio161483 this$0;
  final AudioItem val$item;
  
  Audio161483$17(Audio161483 paramAudio161483, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio161483;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio161483.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result blanks artist, album and year, so values from an earlier item are not shown;
    // title and description always come from the item itself.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio161483.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio161483.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
