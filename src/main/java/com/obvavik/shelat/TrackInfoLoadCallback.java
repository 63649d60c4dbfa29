package com.obvavik.shelat;

/**
 * A callback used to show the track information once it has been loaded.
 */
final class TrackInfoLoadCallback
          implements TrackInfoCallback {
  /**
   * Handle to main audio activity for use in handling callbacks. 
   */
  final Audio92866 audio;
  /**
   * The item whose data is being loaded.
   */
  final AudioItem item;

  /**
   * Construct a handler that keeps a reference to the main audio activity to
   * update the UI after the track info has been loaded.
   */
  TrackInfoLoadCallback(final Audio92866 audio,
		                final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
	// Dialog 3 is removed, not just dismissed, so Activity rebuilds it the next time it is shown.
	audio.removeDialog(3);
	
	audio.dismissTrackInfoProgress();
	
	audio.trackInfoTitle = item.title;
	// A null trackInfo still opens dialog 2, with blank artist, album and year.
	if (trackInfo != null) {
	  audio.trackInfoArtist = trackInfo.artist;
	  audio.trackInfoAlbum = trackInfo.album;
	  audio.trackInfoYear = trackInfo.year;
	} else {
	  audio.trackInfoArtist = "";
	  audio.trackInfoAlbum = "";
	  audio.trackInfoYear = "";
	}
	// The shoutcast text is always cleared here, so nothing from an earlier item stays.
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.updateTrackInfoTexts();
	audio.showingTrackInfo = true;
	audio.refreshTrackInfoDialog();
	audio.showDialog(2);
	
  }
}
