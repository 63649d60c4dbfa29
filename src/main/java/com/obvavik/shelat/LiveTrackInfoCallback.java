package com.obvavik.shelat;

final class LiveTrackInfoCallback
  implements Downloader.DownloadListener
{
  final Audio132625 activity;
  final AudioItem item;

  LiveTrackInfoCallback(Audio132625 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 result)
  {
    // Passes the captured item with the result to showTrackInfo.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only these two codes record the url. Other error codes are ignored here.
    if ((code == StreamInfoTask2.NO_STATUS_PAGE) || (code == StreamInfoTask2.BAD_HTML))
    {
      this.activity.lastBadHtml = url;
    }
  }
}
