/*
 * Download listener bound to one activity and one audio item. It passes the finished result, with
 * that item, to the activity, and keeps the response HTML for codes -3 and -1.
 */
package com.obvavik.shelat;

final class Audio165126$16
  implements Downloader.DownloadListener
{
  final Audio165126 activity;
  final AudioItem audioItem;

  Audio165126$16(Audio165126 activity, AudioItem item)
  {
    this.activity = activity;
    this.audioItem = item;
  }
  
  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    Audio165126.access$3300(this.activity, this.audioItem, result);
  }
  
  @Override
  public final void onResponse(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.activity.lastHtml = html;
    }
  }
}
