package com.obvavik.shelat;

final class LiveTrackInfoCallback
  implements Downloader.DownloadListener
{
  final Audio132625 this$0;
  final AudioItem val$item;

  LiveTrackInfoCallback(Audio132625 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 result)
  {
    // Passes the captured item with the result to showTrackInfo.
    this.this$0.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only these two codes record the message. Other error codes are ignored here.
    if ((code == -3) || (code == -1))
    {
      this.this$0.lastBadHtml = message;
    }
  }
}
