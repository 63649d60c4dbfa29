/*
 * Shows track info for one AudioItem using only its own title and description, with artist, album,
 * year and shoutcast cleared.
 */
package com.obvavik.shelat;

final class Audio161483$18
  implements Runnable
{
  final Audio161483 this$0;
  final AudioItem val$item;
  
  Audio161483$18(Audio161483 paramAudio161483, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio161483;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio161483.access$5300(this.this$0);
    // Unlike the TrackInfo callback, both helper calls run here before the fields are filled.
    Audio161483.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio161483.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
