/*
 * Listener for the captured item: it passes a resolved track to Audio100300 through access$3300,
 * and for error codes -3 or -1 it stores the returned HTML in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio100300$16 implements StreamInfoTask2.DownloadListener {
  final Audio100300 this$0;
  final AudioItem val$item;
  
  Audio100300$16(Audio100300 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrack(TrackInfo2 trackInfo) {
    Audio100300.access$3300(this.this$0, this.val$item, trackInfo);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    if (errorCode == -3 || errorCode == -1)
      this.this$0.lastBadHtml = html;
  }
}
