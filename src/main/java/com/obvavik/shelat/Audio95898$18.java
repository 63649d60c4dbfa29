/*
 * Runnable bound to one AudioItem that shows dialog 2 using only the item's title and description,
 * with every other trackInfo field blank.
 */
package com.obvavik.shelat;

final class Audio95898$18 implements Runnable {
  final Audio95898 this$0;
  final AudioItem val$item;

  Audio95898$18(Audio95898 paramAudio95898, AudioItem paramAudioItem) {
    this$0 = paramAudio95898;
    val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio95898.access$5300(this$0);
    // Unlike Audio95898$17, access$5500 runs here before the fields are filled, not after
    // trackInfoShowing is set.
    Audio95898.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio95898.access$5100(this$0);
    this$0.trackInfoShowing = true;
    this$0.showDialog(2);
  }
}
