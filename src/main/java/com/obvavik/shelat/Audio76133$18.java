/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking every other
 * track-info field after removing dialog 3.
 */
package com.obvavik.shelat;

final class Audio76133$18
  implements Runnable {
  final Audio76133 audio;
  final AudioItem item;

  Audio76133$18(Audio76133 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio76133.access$5300(audio);
    Audio76133.access$5500(audio);
    audio.trackInfoTitle = item.title;
    // Blanked so values from an earlier track do not carry over.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio76133.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
