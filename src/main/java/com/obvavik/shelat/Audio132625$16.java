package com.obvavik.shelat;

final class Audio132625$16
  implements Downloader.DownloadListener
{
  final Audio132625 this$0;
  final AudioItem val$item;

  Audio132625$16(Audio132625 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    // Passes the captured item with the result to access$3300.
    Audio132625.access$3300(this.this$0, this.val$item, result);
  }

  @Override
  public final void onDownloadError(String message, int code)
  {
    // Only these two codes record the message. Other error codes are ignored here.
    if ((code == -3) || (code == -1))
    {
      this.this$0.downloadErrorMessage = message;
    }
  }
}
