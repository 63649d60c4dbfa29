/*
 * Relays a stream-info download result for one captured AudioItem back to the owning Audio161483
 * instance.
 */
package com.obvavik.shelat;

final class Audio161483$16
  implements StreamInfoTask2.DownloadListener
{
  final Audio161483 this$0;
  final AudioItem val$item;
  
  Audio161483$16(Audio161483 paramAudio161483, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio161483;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onDownloaded(TrackInfo2 paramTrackInfo2)
  {
    Audio161483.access$3300(this.this$0, this.val$item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
