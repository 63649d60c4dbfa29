/*
 * Handles the track-info result for the captured item. It removes dialog 3 and fills Audio100300's
 * trackInfo fields from the result, using empty artist, album and year when the result is null.
 * The shoutcast field is always cleared and the item's description is copied. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio100300$17 implements TrackInfoCallback {
  final Audio100300 this$0;
  final AudioItem val$item;
  
  Audio100300$17(Audio100300 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Audio100300.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio100300.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio100300.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
