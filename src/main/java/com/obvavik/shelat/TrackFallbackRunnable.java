/*
 * Fills the activity's track-info fields from the item alone, with the other fields blanked, then
 * swaps dialog 3 for dialog 2 and marks track info as showing.
 */
package com.obvavik.shelat;

final class TrackFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio166939 activity;
	
	TrackFallbackRunnable(Audio166939 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.fixPlaybackIcon();
		activity.fixAudioNetwork();

		activity.trackInfoTitle = item.title;
		// Blanked rather than left alone so values from an earlier track never appear beside this
		// one.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fixMenuIcon();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
};
