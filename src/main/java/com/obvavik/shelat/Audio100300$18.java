/*
 * Shows the track-info dialog for the captured item with only its title and description. It
 * removes dialog 3, blanks artist, album, year and shoutcast, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.obvavik.shelat;

final class Audio100300$18 implements Runnable {
  final Audio100300 this$0;
  final AudioItem val$item;
  
  Audio100300$18(Audio100300 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio100300.access$5300(this.this$0);
    Audio100300.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio100300.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
