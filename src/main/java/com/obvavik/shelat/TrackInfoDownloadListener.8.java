package com.obvavik.shelat;

/**
 * Handles notifications of track info downloads. 
 */
final class TrackInfoDownloadListener
          implements Downloader.DownloadListener {
  /**
   * Handle to main audio activity for use in handling callbacks. 
   */
  final Audio92866 audio;
  /**
   * The item whose data is being loaded.
   */
  final AudioItem item;

  /**
   * Construct a handler that keeps a reference to the main audio activity that
   * will need to be notified of download results.
   */
  TrackInfoDownloadListener(final Audio92866 audio,
		  					final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(final DownloadResult downloadResult) {
	// The result is passed on unchanged for the activity to show.
	audio.showTrackInfo(item, downloadResult);
  }
  
  @Override
  public final void onStatus(final String bytes,
		               final int bytesRead) {
	// Keep the text that came with the codes -3 and -1
    if ((-3 == bytesRead) ||
        (-1 == bytesRead)) {
    	// Any other value, including ordinary byte counts, leaves lastBadHtml unchanged.
    	audio.lastBadHtml = bytes;
    }
  }
}
