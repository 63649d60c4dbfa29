/*
 * Callback that closes dialog 3, fills the Audio93710 track fields from the TrackInfo result and
 * the captured item, then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio93710$17 implements TrackInfoCallback {
  final Audio93710 audio;
  final AudioItem item;

  Audio93710$17(Audio93710 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio93710.access$5300(this.audio);
    this.audio.trackTitle = this.item.title;
    // A null result blanks artist, album and year, so values from a previously shown track do not
    // carry over.
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;

    Audio93710.access$5100(this.audio);
    // The flag is set before dialog 2 is shown, so the dialog is opened with showingTrackInfo
    // already true.
    this.audio.showingTrackInfo = true;
    Audio93710.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
