package com.obvavik.shelat;

final class Audio93333$18 implements Runnable {
  final Audio93333 audio;
  final AudioItem item;
  
  Audio93333$18(Audio93333 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
      // Shows dialog 2 with only the item's title and description. The other fields are cleared so
      // nothing from an earlier track carries over.
      audio.removeDialog(3);
      Audio93333.access$5300(audio);
      Audio93333.access$5500(audio);
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      Audio93333.access$5100(audio);
      audio.showingTrackInfo = true;
      audio.showDialog(2);
  }
}
