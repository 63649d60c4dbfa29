package com.obvavik.shelat;

final class Audio93339NoTrackInfoRunnable implements Runnable
{
	final Audio93339 this$0;
	final AudioItem val$a;

	Audio93339NoTrackInfoRunnable(Audio93339 paramAudio93339, AudioItem paramAudioItem) {
		this$0 = paramAudio93339;
		val$a = paramAudioItem;
	}
	
  @Override
  public final void run()
  {
    // Same as the no-info case of onTrackInfo.
    this$0.removeDialog(3);
    this$0.currentTask = null;
    this$0.pendingItem = null;
    this$0.trackTitle = val$a.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackExtra = "";
    this$0.trackUrl = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.infoReady = true;
    this$0.showDialog(2);
  }
}
