package com.obvavik.shelat;

/**
 * Forwards a finished download for item to Audio93333.showTrackInfo. Error reports only record
 * the URL on the two error codes.
 */
final class Audio93333TrackDownloadListener implements Downloader.DownloadListener {
  final Audio93333 audio;
  final AudioItem item;

  Audio93333TrackDownloadListener(Audio93333 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(final String url, final int code) {
      // Remember the URL when one of these error codes is reported
      if (code == StreamInfoTask2.NO_STATUS_PAGE
              || code == StreamInfoTask2.BAD_HTML)
          audio.lastUrl = url;
  }
}
