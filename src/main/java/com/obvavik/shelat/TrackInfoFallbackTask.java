package com.obvavik.shelat;

/**
 * Shows dialog 2 with only the item's own title and description, no downloaded details.
 */
final class TrackInfoFallbackTask
          implements Runnable {
  /**
   * Handle to main audio activity for use in handling callbacks. 
   */
  final Audio92866 audio;
  /**
   * The item whose data is being shown.
   */
  final AudioItem item;

  /**
   * Construct a handler that keeps a reference to the main audio activity to
   * show the track info without the downloaded details.
   */
  TrackInfoFallbackTask(final Audio92866 audio,
		                final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
	  
    audio.dismissTrackInfoProgress();
    audio.refreshTrackInfoDialog();
	  	  
    audio.trackInfoTitle = item.title;
    // Blanked the same way as TrackInfoLoadCallback does for a null TrackInfo.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
	  
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoTexts();
	audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
