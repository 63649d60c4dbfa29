/*
 * Download listener bound to one AudioItem: it passes the finished result, with that item, to
 * Audio95898 via access$3300 and keeps the body of any -3 or -1 response in lastBadPageHtml.
 */
package com.obvavik.shelat;

final class Audio95898$16 implements Downloader.DownloadListener {
  final Audio95898 this$0;
  final AudioItem val$item;

  Audio95898$16(Audio95898 paramAudio95898, AudioItem paramAudioItem) {
    this$0 = paramAudio95898;
    val$item = paramAudioItem;
  }

  @Override
  public final void onDownloadFinished(DownloadResult paramDownloadResult) {
    Audio95898.access$3300(this$0, val$item, paramDownloadResult);
  }

  @Override
  public final void onResponse(String paramString, int paramInt) {
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastBadPageHtml = paramString;
  }
}
