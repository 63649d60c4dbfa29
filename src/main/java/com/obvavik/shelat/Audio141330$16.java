/*
 * Listens for one AudioItem's stream-info download, passes the result to the owning Audio141330
 * and keeps the error HTML for two codes.
 */
package com.obvavik.shelat;

final class Audio141330$16 implements StreamInfoTask2.DownloadListener {
  final Audio141330 owner;
  final AudioItem item;

  Audio141330$16(Audio141330 outerInstance,
                 AudioItem item) {
    this.owner = outerInstance;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 info) {
    Audio141330.access$3300(this.owner, this.item, info);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the HTML in lastBadHtml; other codes are dropped.
    if ((code == -3) || (code == -1)) {
      this.owner.lastBadHtml = html;
    }
  }
}
