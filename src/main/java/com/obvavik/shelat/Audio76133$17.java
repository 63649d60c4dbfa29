/*
 * Callback that removes dialog 3, copies the item's title and description plus the fetched artist,
 * album and year into Audio76133's track-info fields, and then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio76133$17
  implements TrackInfoCallback {
  final Audio76133 audio;
  final AudioItem item;

  Audio76133$17(Audio76133 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    Audio76133.access$5300(audio);
    audio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from a previous track are never
    // shown.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio76133.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio76133.access$5500(audio);
    audio.showDialog(2);
  }
}
