package com.obvavik.shelat;

/**
 * Shows dialog 2 with only the item's title and description, blanking the fields that a lookup
 * would fill.
 */
final class PrepareDialogRunnable implements Runnable {
	final Audio96528 owner;
	final AudioItem item;
	
	PrepareDialogRunnable(final Audio96528 audio, final AudioItem audio_item) {
		owner = audio;
		item = audio_item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearCancelableTrackInfo();
		owner.refreshOptionsMenu();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.enableNextTrackInfoButton();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
