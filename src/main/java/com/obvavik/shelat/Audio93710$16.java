/*
 * Listener for one item's stream info: a successful load is handed to Audio93710 through
 * access$3300 with the captured item, and a failure with code -3 or -1 records the URL in
 * lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio93710$16 implements StreamInfoTask2.DownloadListener {
  final Audio93710 audio;
  final AudioItem item;

  Audio93710$16(Audio93710 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo2 trackInfo)
  {
    Audio93710.access$3300(this.audio, this.item, trackInfo);
  }

  @Override
  public final void onLoadFailed(String URL, int error)
  {
    // Any other error code leaves lastBadHtml unchanged.
    if ((error == -3) || (error == -1))
      this.audio.lastBadHtml = URL;
  }
}
