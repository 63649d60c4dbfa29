/*
 * Listener for a track-info download for one item: a success goes to Audio76133 through its static
 * accessor, and codes -3 and -1 keep the returned HTML.
 */
package com.obvavik.shelat;

final class Audio76133$16
  implements StreamInfoTask2.DownloadListener {
  final Audio76133 audio;
  final AudioItem item;

  Audio76133$16(Audio76133 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 trackInfo) {
    Audio76133.access$3300(audio, item, trackInfo);
  }

  @Override
  public final void onError(String html, int code) {
    // Other error codes leave lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      audio.lastBadHtml = html;
  }
}
