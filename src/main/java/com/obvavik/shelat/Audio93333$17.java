package com.obvavik.shelat;

final class Audio93333$17 implements TrackInfoCallback {
  final Audio93333 audio;
  final AudioItem item;

  Audio93333$17(Audio93333 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed first and dialog 2 is shown last, once every track info field is
      // filled in.
      audio.removeDialog(3);
      Audio93333.access$5300(audio);
      audio.trackInfoTitle = item.title;

      if (info != null) {
        audio.trackInfoArtist = info.artist;
        audio.trackInfoAlbum = info.album;
        audio.trackInfoYear = info.year;
      } else {
        // Without info, artist, album and year are cleared so values from an earlier track are not
        // shown.
        audio.trackInfoArtist = (audio.trackInfoAlbum = (audio.trackInfoYear = ""));
      }

      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      Audio93333.access$5100(audio);

      audio.showingTrackInfo = true;
      Audio93333.access$5500(audio);
      audio.showDialog(2);
  }
}
