/*
 * Callback bound to one AudioItem that removes dialog 3, fills the trackInfo fields on Audio95898
 * from the item and the returned TrackInfo, marks trackInfoShowing and then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio95898$17 implements TrackInfoCallback {
  final Audio95898 this$0;
  final AudioItem val$item;

  Audio95898$17(Audio95898 paramAudio95898, AudioItem paramAudioItem) {
    this$0 = paramAudio95898;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this$0.removeDialog(3);
    Audio95898.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    // A null TrackInfo blanks artist, album and year instead of keeping values from an earlier
    // item.
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio95898.access$5100(this$0);
    this$0.trackInfoShowing = true;
    Audio95898.access$5500(this$0);
    this$0.showDialog(2);
  }
}
