package com.obvavik.shelat;

/**
 * Processes the results of the download of an item
 */
final class Audio95894$16 implements Downloader.DownloadListener {
  final Audio95894 activity;
  final AudioItem item;

  Audio95894$16(Audio95894 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }

  /**
   * Called by the Downloader when a download has completed
   */
  @Override
  public final void onDownloadComplete(DownloadResult result) {
    // Passes the result on to the activity together with the item it belongs to.
    Audio95894.access$3300(activity, item, result);
  }

  /**
   * Called by the Downloader to record Error HTML
   */
  @Override
  public final void onStatus(String html, int status) {
    // record error HTML
    if (status == -3 || status == -1) {
      activity.lastErrorHtml = html;
    }
  }
}
