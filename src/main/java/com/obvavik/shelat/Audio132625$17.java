package com.obvavik.shelat;

final class Audio132625$17
  implements TrackInfoCallback
{
  final Audio132625 this$0;
  final AudioItem val$item;

  Audio132625$17(Audio132625 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
    this.this$0.removeDialog(3);
    Audio132625.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // Without track info, artist, album and year are blank, but title and description still come
    // from the item.
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio132625.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    // Runs after trackInfoLoaded is set, unlike Audio132625$18 where it runs before.
    Audio132625.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
