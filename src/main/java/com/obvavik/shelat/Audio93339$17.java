package com.obvavik.shelat;

final class Audio93339$17 implements TrackInfoCallback
{
	final Audio93339 this$0;
	final AudioItem val$a;

	Audio93339$17(Audio93339 paramAudio93339, AudioItem paramAudioItem) {
		this$0 = paramAudio93339;
		val$a = paramAudioItem;
	}
	  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Title and url always come from the item. Null track info leaves artist, album and genre
    // blank. infoReady is set before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio93339.access$5300(this$0);
    this$0.trackTitle = val$a.title;
    if (paramTrackInfo != null)
    {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackExtra = "";
    this$0.trackUrl = val$a.url;
    Audio93339.access$5100(this$0);
    this$0.infoReady = true;
    Audio93339.access$5500(this$0);
    this$0.showDialog(2);
  }
}
