/*
 * Receives fetched track info for item and copies it into the track-info fields of audio before
 * showing dialog 2. A null info blanks artist, album and year. Title and description always come
 * from item, and the Shoutcast text is always cleared.
 */
package com.obvavik.shelat;

final class Audio93333TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio93333 audio;
  final AudioItem item;

  Audio93333TrackInfoLoadedCallback(Audio93333 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
      audio.removeDialog(3);
      audio.currentTask = null;
      audio.pendingItem = null;
      audio.trackInfoTitle = item.title;

      if (info != null) {
        audio.trackInfoArtist = info.artist;
        audio.trackInfoAlbum = info.album;
        audio.trackInfoYear = info.year;
      } else {
        audio.trackInfoArtist = (audio.trackInfoAlbum = (audio.trackInfoYear = ""));
      }

      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      audio.trackInfoScrollY = 0;

      audio.showingTrackInfo = true;
      audio.showDialog(2);
  }
}
