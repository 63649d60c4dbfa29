/*
 * Download listener tied to one activity and one item: on error code -3 or -1 it stores the
 * returned HTML on the activity, and on success it passes the result to showTrackInfo for that
 * item.
 */
package com.obvavik.shelat;

final class Audio93342$16 implements Downloader.DownloadListener
{
  final Audio93342 this$0;
  final AudioItem val$item;

  Audio93342$16(Audio93342 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onDownloadError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onDownloadResult(DownloadResult result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }
}
