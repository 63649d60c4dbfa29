/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description. The
 * artist, album, year and shoutcast fields are cleared so nothing from an earlier track is
 * displayed.
 */
package com.obvavik.shelat;

final class Audio93710$18 implements Runnable {
  final Audio93710 audio;
  final AudioItem item;

  Audio93710$18(Audio93710 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio93710.access$5300(this.audio);
    Audio93710.access$5500(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio93710.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
